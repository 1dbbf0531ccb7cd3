/*
 * Compile-time string constants sharing the alt_sign_in_ prefix, where FB_BLOCKED_CREATE's value
 * is FB_BLOCKED's followed by _create.
 */
package com.norvibex.lanvodex.login.ui

object AuthV2AltTags {
    const val EMAIL_FIELD = "alt_sign_in_email"
    const val PASSWORD_FIELD = "alt_sign_in_password"
    const val SIGN_IN_BUTTON = "alt_sign_in_button"
    const val FACEBOOK_BUTTON = "alt_sign_in_facebook"
    const val FB_BLOCKED = "alt_sign_in_fb_blocked"
    const val FB_BLOCKED_CREATE = "alt_sign_in_fb_blocked_create"
}
