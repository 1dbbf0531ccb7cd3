/*
 * Sent as profile_picture: set for true, skipped for false, omitted for null.
 */
package com.norvibex.lanvodex.phoneauth

/** Accepted values for [PhoneAuthFunnelKeys.PROFILE_PICTURE]. */
object PhoneAuthFunnelValues {
    const val PICTURE_SET: String = "set"
    const val PICTURE_SKIPPED: String = "skipped"
}
