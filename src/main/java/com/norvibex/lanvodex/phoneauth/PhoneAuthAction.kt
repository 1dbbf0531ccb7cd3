/*
 * Lists the phone auth steps, each paired with the string used for it on the wire.
 */
package com.norvibex.lanvodex.phoneauth

/** Phone auth action with its wire name. */
enum class PhoneAuthAction(val wire: String) {
    /**
     * Each wire value is the constant's name in lower case.
     */
    SEND_CODE("send_code"),
    VERIFY("verify"),
    START_SESSION("start_session"),
    START_SESSION_FACEBOOK("start_session_facebook"),
    CLAIM_STATUS("claim_status"),
    CLAIM_VERIFY("claim_verify"),
    SIGNUP("signup"),
    PROFILE_IMAGE("profile_image"),
}
