/*
 * Turns phone-auth failures into outcome labels, each carrying a wire string. of() is a when
 * expression with no else branch, so every PhoneAuthError case must be handled here. Several
 * errors share one label, which makes the label coarser than the error. OK, INVALID_CREDENTIALS,
 * NO_LINKED_ACCOUNT, CONFLICT and OTHER are never returned by of().
 */
package com.norvibex.lanvodex.phoneauth

enum class PhoneAuthOutcome(val wire: String) {
    OK("ok"),
    WRONG_CODE("wrong_code"),
    INVALID_PHONE("invalid_phone"),
    RATE_LIMITED("rate_limited"),
    CAPTCHA_FAILED("captcha_failed"),
    CAPTCHA_REQUIRED("captcha_required"),
    INVALID_CREDENTIALS("invalid_credentials"),
    NO_LINKED_ACCOUNT("no_linked_account"),
    CONFLICT("conflict"),
    SIGNUP_REJECTED("signup_rejected"),
    TICKET_EXPIRED("ticket_expired"),
    PHONE_ALREADY_REGISTERED("phone_already_registered"),
    BUSINESS_ACCOUNT("business_account"),
    FORCE_PASSWORD_RESET("force_password_reset"),
    ACCOUNT_DISABLED("account_disabled"),
    UPSTREAM_ERROR("upstream_error"),
    NETWORK("network"),
    OTHER("other");

    companion object {
        /** Maps a phone-auth failure onto its outcome label. */
        fun of(error: PhoneAuthError): PhoneAuthOutcome = when (error) {
            // The names differ here: a failed verification is reported as a wrong code.
            PhoneAuthError.VerificationFailed -> WRONG_CODE
            PhoneAuthError.InvalidPhone -> INVALID_PHONE
            is PhoneAuthError.RateLimited -> RATE_LIMITED
            PhoneAuthError.CaptchaFailed -> CAPTCHA_FAILED
            PhoneAuthError.CaptchaRequired -> CAPTCHA_REQUIRED
            is PhoneAuthError.SignupRejected -> SIGNUP_REJECTED
            // An invalid signup ticket and a device mismatch both count as an expired ticket, so
            // the two can't be told apart by outcome.
            PhoneAuthError.InvalidSignupTicket,
            PhoneAuthError.DeviceMismatch -> TICKET_EXPIRED
            PhoneAuthError.PhoneAlreadyRegistered -> PHONE_ALREADY_REGISTERED
            PhoneAuthError.BusinessUserDisabled -> BUSINESS_ACCOUNT
            PhoneAuthError.ForcePasswordReset -> FORCE_PASSWORD_RESET
            PhoneAuthError.AccountDisabled -> ACCOUNT_DISABLED
            PhoneAuthError.Network -> NETWORK
            is PhoneAuthError.TemporarilyUnavailable -> UPSTREAM_ERROR
            is PhoneAuthError.InvalidRequest -> UPSTREAM_ERROR
            PhoneAuthError.SessionError -> UPSTREAM_ERROR
            is PhoneAuthError.Upstream -> UPSTREAM_ERROR
            is PhoneAuthError.Unknown -> UPSTREAM_ERROR
            // These four errors, like the other service and session errors above, collapse into
            // UPSTREAM_ERROR.
            PhoneAuthError.MissingDeviceId,
            PhoneAuthError.FamilyRevoked,
            PhoneAuthError.InvalidRefreshToken,
            PhoneAuthError.InactivityExpired -> UPSTREAM_ERROR
        }
    }
}
