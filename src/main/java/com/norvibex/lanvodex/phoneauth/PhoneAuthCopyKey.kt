/*
 * Lists the in-place message keys. PhoneAuthCopy.DEFAULT maps each key to a string resource in an
 * exhaustive when, so a new constant will not compile until it has a resource there.
 */
package com.norvibex.lanvodex.phoneauth

/** In-place copy keys (resolved to translatable string resources). */
enum class PhoneAuthCopyKey {
    OFFLINE,
    BANNER_START_OVER,
    BANNER_SIGN_IN_INSTEAD,
    FIRST_NAME_REQUIRED,
    LAST_NAME_REQUIRED,
    EMAIL_INVALID,
    INVALID_PHONE,
    CAPTCHA_FAILED,
    VERIFICATION_FAILED,
    SIGNUP_REJECTED,
    TICKET_EXPIRED,
    PHONE_ALREADY_REGISTERED,
    RATE_LIMITED,
    TEMPORARILY_UNAVAILABLE,
    NETWORK,
    GENERIC,
    SIGN_IN_FAILED,
    CONNECT_FAILED,
    CONNECT_CONFLICT,
    CONNECT_TICKET_REJECTED,
    DRY_RUN_UNAVAILABLE,
    PROFILE_PICTURE_FAILED,
}
