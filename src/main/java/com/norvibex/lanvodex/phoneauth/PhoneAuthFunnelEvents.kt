/*
 * Path-like event names that PhoneAuthFunnel passes to its tracker, each sent with the flow id
 * attached.
 */
package com.norvibex.lanvodex.phoneauth

/** Event names for the phone-auth funnel. */
object PhoneAuthFunnelEvents {
    const val STEP: String = "/phone_auth/step"
    const val REQUEST: String = "/phone_auth/request"
    const val COMPLETED: String = "/phone_auth/completed"
    const val HELP_TAPPED: String = "/phone_auth/help_tapped"
    const val FORGOT_PASSWORD: String = "/phone_auth/forgot_password"
}
