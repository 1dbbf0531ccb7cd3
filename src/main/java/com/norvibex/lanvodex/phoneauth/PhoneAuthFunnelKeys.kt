/*
 * Property keys PhoneAuthFunnel writes into event params; FLOW_ID and ATTEMPTS also name
 * saved-state fields and must match the companion's "flow_id" and "attempts" for restore to work.
 */
package com.norvibex.lanvodex.phoneauth

/** Property keys for the phone-auth funnel events. */
object PhoneAuthFunnelKeys {
    const val FLOW_ID: String = "flow_id"
    const val ATTEMPTS: String = "attempts"
    const val AT_STEP: String = "at_step"
    const val PREVIOUS_STEP: String = "previous_step"
    const val REASON: String = "reason"
    const val ACTION: String = "action"
    const val OUTCOME: String = "outcome"
    const val COUNTRY_CODE: String = "country_code"
    const val COUNT: String = "count"
    const val ROUTE: String = "route"
    const val PROFILE_PICTURE: String = "profile_picture"
}
