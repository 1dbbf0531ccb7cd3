package com.norvibex.lanvodex.phoneauth

/**
 * Error types surfaced by the phone-auth flow.
 *
 * Errors carrying a free-text payload report only its length from
 * `toString()`, so the contents do not end up in logs.
 */
sealed class PhoneAuthError {
    object VerificationFailed : PhoneAuthError()

    object PhoneAlreadyRegistered : PhoneAuthError()

    data class SignupRejected(val message: String) : PhoneAuthError() {
        /**
         * Without this override the generated data class toString would print the message text, so
         * only its length is shown.
         */
        override fun toString() = redacted(message)
    }

    object InvalidPhone : PhoneAuthError()

    /** The request was rejected as malformed; [code] names the reason. */
    data class InvalidRequest(val code: String) : PhoneAuthError() {
        /**
         * The code's text stays out of logs, as with SignupRejected.
         */
        override fun toString() = redacted(code)
    }

    /** Rate-limited; [seconds] is the cooldown before a retry. */
    data class RateLimited(val seconds: Int) : PhoneAuthError() {
        /**
         * Exposes the cooldown through the shared retryAfterSeconds, so callers can read it
         * without matching on this type.
         */
        override val retryAfterSeconds: Int get() = seconds

        override fun toString() = "RateLimited(seconds=$seconds)"
    }

    /** Network-level failure. */
    object Network : PhoneAuthError()

    /**
     * Terminal for refresh, so the refresh loop stops on this error instead of retrying.
     */
    object DeviceMismatch : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    object AccountDisabled : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    object BusinessUserDisabled : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    object InvalidRefreshToken : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    object SessionError : PhoneAuthError()

    object InvalidSignupTicket : PhoneAuthError()

    object CaptchaRequired : PhoneAuthError()

    object CaptchaFailed : PhoneAuthError()

    object MissingDeviceId : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    object FamilyRevoked : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    object InactivityExpired : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    /** Service temporarily unavailable; [seconds] is the wait before a retry. */
    data class TemporarilyUnavailable(val seconds: Int) : PhoneAuthError() {
        override val retryAfterSeconds: Int get() = seconds

        override fun toString() = "TemporarilyUnavailable(seconds=$seconds)"
    }

    object ForcePasswordReset : PhoneAuthError() {
        override fun isTerminalForRefresh() = true
    }

    /** Upstream failure identified only by its HTTP [status]. */
    data class Upstream(val status: Int) : PhoneAuthError() {
        override fun toString() = "Upstream(status=$status)"
    }

    /**
     * A [status] / [code] combination without a dedicated type. The code's
     * contents are left out of `toString()`.
     */
    data class Unknown(val status: Int, val code: String) : PhoneAuthError() {
        override fun toString() = "Unknown(status=$status, code=<${code.length} chars>)"
    }

    /**
     * Objects print their bare type name, but data subclasses generate their own toString, so
     * hiding a payload needs an explicit override.
     */
    override fun toString(): String = this::class.java.simpleName

    /** Debug form that shows only the payload length, not its contents. */
    protected fun redacted(payload: String): String =
        "${this::class.java.simpleName}(<${payload.length} chars>)"

    /**
     * Null unless overridden; only RateLimited and TemporarilyUnavailable supply a wait, in
     * seconds.
     */
    open val retryAfterSeconds: Int?
        get() = null

    /** True for error types where the refresh loop must NOT retry. */
    open fun isTerminalForRefresh(): Boolean = false
}
