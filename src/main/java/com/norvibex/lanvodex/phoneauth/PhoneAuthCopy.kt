package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.R

/**
 * Copy resolution via [Resources].
 *
 * Pure: returns a string-resource id (R.string.phone_auth_*) for in-place error
 * copy, or a [BlockedReason] string-resource id for BLOCKING copy. The default
 * [Resources] reads from the generated `R` class. Parametrized copy (e.g. rate-limit)
 * returns the same id and the caller supplies format args from the error payload.
 */
object PhoneAuthCopy {

    /** Maps an in-place copy key to a string-resource id. */
    fun interface Resources {
        fun resId(key: PhoneAuthCopyKey): Int
    }

    /**
     * The when has no else, so a new PhoneAuthCopyKey will not compile until it gets a string
     * here.
     */
    val DEFAULT: Resources = Resources { key ->
        when (key) {
            PhoneAuthCopyKey.OFFLINE -> R.string.phone_auth_offline
            PhoneAuthCopyKey.BANNER_START_OVER -> R.string.phone_auth_banner_start_over
            PhoneAuthCopyKey.BANNER_SIGN_IN_INSTEAD -> R.string.phone_auth_banner_sign_in_instead
            PhoneAuthCopyKey.FIRST_NAME_REQUIRED -> R.string.phone_auth_err_first_name_required
            PhoneAuthCopyKey.LAST_NAME_REQUIRED -> R.string.phone_auth_err_last_name_required
            PhoneAuthCopyKey.EMAIL_INVALID -> R.string.phone_auth_err_email_invalid
            PhoneAuthCopyKey.INVALID_PHONE -> R.string.phone_auth_err_invalid_phone
            PhoneAuthCopyKey.CAPTCHA_FAILED -> R.string.phone_auth_err_captcha_failed
            // Verification failures are shown with the wrong-code string.
            PhoneAuthCopyKey.VERIFICATION_FAILED -> R.string.phone_auth_err_wrong_code
            PhoneAuthCopyKey.SIGNUP_REJECTED -> R.string.phone_auth_err_signup_rejected
            PhoneAuthCopyKey.TICKET_EXPIRED -> R.string.phone_auth_err_ticket_expired
            PhoneAuthCopyKey.PHONE_ALREADY_REGISTERED -> R.string.phone_auth_err_already_registered
            // This string takes parameters. argsFor passes retryAfterSeconds as its only format
            // argument, or no arguments when that value is null.
            PhoneAuthCopyKey.RATE_LIMITED -> R.string.phone_auth_err_rate_limited
            PhoneAuthCopyKey.TEMPORARILY_UNAVAILABLE -> R.string.phone_auth_err_unavailable
            PhoneAuthCopyKey.NETWORK -> R.string.phone_auth_err_network
            PhoneAuthCopyKey.GENERIC -> R.string.phone_auth_err_generic
            PhoneAuthCopyKey.SIGN_IN_FAILED -> R.string.phone_auth_err_sign_in_failed
            PhoneAuthCopyKey.CONNECT_FAILED -> R.string.phone_auth_err_connect_failed
            PhoneAuthCopyKey.CONNECT_CONFLICT -> R.string.phone_auth_err_connect_conflict
            PhoneAuthCopyKey.CONNECT_TICKET_REJECTED -> R.string.phone_auth_err_connect_ticket_rejected
            PhoneAuthCopyKey.DRY_RUN_UNAVAILABLE -> R.string.phone_auth_err_dry_run
            PhoneAuthCopyKey.PROFILE_PICTURE_FAILED -> R.string.phone_auth_err_profile_picture
        }
    }

    /** Resource id for a blocking reason's title (BLOCKING-only renderer). */
    fun blockedTitleRes(reason: BlockedReason): Int = when (reason) {
        // There is no else branch, so each BlockedReason must have both a title and a body
        // mapping.
        BlockedReason.ACCOUNT_DISABLED -> R.string.phone_auth_blocked_disabled_title
        BlockedReason.BUSINESS_USER -> R.string.phone_auth_blocked_business_title
        BlockedReason.FORCE_PASSWORD_RESET -> R.string.phone_auth_blocked_reset_title
    }

    /** Resource id for a blocking reason's body. */
    fun blockedBodyRes(reason: BlockedReason): Int = when (reason) {
        BlockedReason.ACCOUNT_DISABLED -> R.string.phone_auth_blocked_disabled
        BlockedReason.BUSINESS_USER -> R.string.phone_auth_blocked_business
        BlockedReason.FORCE_PASSWORD_RESET -> R.string.phone_auth_blocked_reset
    }

    /** Exhaustive error-to-in-place-key map. */
    fun keyFor(error: PhoneAuthError): PhoneAuthCopyKey = when (error) {
        PhoneAuthError.InvalidPhone -> PhoneAuthCopyKey.INVALID_PHONE
        // Needing a captcha and failing one show the same captcha-failed text.
        PhoneAuthError.CaptchaRequired,
        PhoneAuthError.CaptchaFailed,
        -> PhoneAuthCopyKey.CAPTCHA_FAILED
        PhoneAuthError.VerificationFailed -> PhoneAuthCopyKey.VERIFICATION_FAILED
        is PhoneAuthError.SignupRejected -> PhoneAuthCopyKey.SIGNUP_REJECTED
        // A rejected signup ticket and a device mismatch both appear as an expired ticket.
        PhoneAuthError.InvalidSignupTicket,
        PhoneAuthError.DeviceMismatch,
        -> PhoneAuthCopyKey.TICKET_EXPIRED
        PhoneAuthError.PhoneAlreadyRegistered -> PhoneAuthCopyKey.PHONE_ALREADY_REGISTERED
        is PhoneAuthError.RateLimited -> PhoneAuthCopyKey.RATE_LIMITED
        is PhoneAuthError.TemporarilyUnavailable -> PhoneAuthCopyKey.TEMPORARILY_UNAVAILABLE
        PhoneAuthError.Network -> PhoneAuthCopyKey.NETWORK
        is PhoneAuthError.InvalidRequest,
        PhoneAuthError.MissingDeviceId,
        PhoneAuthError.FamilyRevoked,
        PhoneAuthError.InvalidRefreshToken,
        PhoneAuthError.InactivityExpired,
        PhoneAuthError.AccountDisabled,
        PhoneAuthError.BusinessUserDisabled,
        PhoneAuthError.ForcePasswordReset,
        PhoneAuthError.SessionError,
        is PhoneAuthError.Upstream,
        is PhoneAuthError.Unknown,
        -> PhoneAuthCopyKey.GENERIC
    }

    /** Parameter args for a parametrized in-place string (e.g. rate-limit seconds). */
    fun argsFor(error: PhoneAuthError): Array<Any> =
        error.retryAfterSeconds?.let { arrayOf<Any>(it) } ?: emptyArray()

    /** Maps a blocking error to its [BlockedReason], or null when in-place-only. */
    fun blockedReasonFor(error: PhoneAuthError): BlockedReason? = when (error) {
        // keyFor sends these three errors to GENERIC, so only this mapping gives them their own
        // blocking copy. Every other error returns null and stays in place.
        PhoneAuthError.AccountDisabled -> BlockedReason.ACCOUNT_DISABLED
        PhoneAuthError.BusinessUserDisabled -> BlockedReason.BUSINESS_USER
        PhoneAuthError.ForcePasswordReset -> BlockedReason.FORCE_PASSWORD_RESET
        else -> null
    }
}
