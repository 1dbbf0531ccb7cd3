/*
 * Steps of the login V2 preview; its host starts at PHONE.
 */
package com.norvibex.lanvodex.designsystem.debug

internal enum class LoginV2Stop {
    PHONE, CODE, EMAIL_SIGN_IN, SSO_OPTIONS, SSO_EMAIL, FACEBOOK, FACEBOOK_CONNECTING,
    RESET_PASSWORD, RESET_SENT,
}
