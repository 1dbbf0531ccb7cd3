/*
 * Turns an HTTP status plus an optional JSON body into a typed PhoneAuthError, with the wait hint
 * needed for rate-limit and unavailable cases. map handles the network sentinel first and reads
 * the body's `error` code once. It then switches on the status and, for most statuses, on that
 * code. Every body read goes through parse, which yields null for blank or non-JSON text. The
 * accessors therefore fall back to an empty string or -1 rather than throwing. The object holds no
 * state.
 */
package com.norvibex.lanvodex.phoneauth

import org.json.JSONObject

/**
 * Maps raw HTTP responses to [PhoneAuthError] plus the timing hints we
 * recover from either the body (`retry_after`) or headers (`Retry-After`).
 */
object PhoneAuthErrorMapper {

    /**
     * Sentinel status that map turns into Network before touching the body; it lies outside the
     * HTTP status range, so it cannot collide with a real status.
     */
    const val NETWORK_ERROR: Int = -1
    /**
     * Used when neither source gives a positive value. For example, body `retry_after` 0 and
     * header "abc" both fail, so the result is 60.
     */
    const val DEFAULT_RETRY_AFTER_SECONDS: Int = 60

    /** The server `error` code from a body (e.g. "VERIFICATION_FAILED"), or empty. */
    fun serverErrorCode(body: String?): String =
        parse(body)?.optString("error", "") ?: ""

    /** The server `message`, for [PhoneAuthError.SignupRejected]. */
    fun serverMessage(body: String?): String =
        parse(body)?.optString("message", "") ?: ""

    /** Retry-after seconds: body `retry_after` wins, else header, else default. */
    fun retryAfterSeconds(body: String?, retryAfterHeader: String?): Int {
        // optInt gives -1 when the key is absent, and a missing or unparseable body also gives -1.
        // Only positive values win, so {"retry_after":30} returns 30 whatever the header says.
        val fromBody = parse(body)?.optInt("retry_after", -1) ?: -1
        if (fromBody > 0) return fromBody
        // Only the integer-seconds form parses; an HTTP-date Retry-After becomes null and falls
        // through to the default.
        val fromHeader = retryAfterHeader?.trim()?.toIntOrNull() ?: -1
        if (fromHeader > 0) return fromHeader
        return DEFAULT_RETRY_AFTER_SECONDS
    }

    /** Map (status, body) to a typed error. */
    fun map(
        code: Int,
        body: String?,
        retryAfterHeader: String? = null,
    ): PhoneAuthError {
        if (code == NETWORK_ERROR) return PhoneAuthError.Network

        // Empty when the body is missing, blank, not a JSON object, or has no `error` field, so
        // lookups drop to the else branch.
        val errorCode = serverErrorCode(body)

        return when (code) {
            // An unrecognised 400 code becomes InvalidRequest carrying that code, or
            // "INVALID_REQUEST" when the body gave none.
            400 -> when (errorCode) {
                "INVALID_PHONE" -> PhoneAuthError.InvalidPhone
                "CAPTCHA_REQUIRED" -> PhoneAuthError.CaptchaRequired
                "SIGNUP_REJECTED" -> PhoneAuthError.SignupRejected(serverMessage(body))
                "MISSING_DEVICE_ID" -> PhoneAuthError.MissingDeviceId
                else -> PhoneAuthError.InvalidRequest(
                    errorCode.ifEmpty { "INVALID_REQUEST" },
                )
            }
            401 -> when (errorCode) {
                "VERIFICATION_FAILED" -> PhoneAuthError.VerificationFailed
                "INVALID_SIGNUP_TICKET" -> PhoneAuthError.InvalidSignupTicket
                "INVALID_REFRESH_TOKEN" -> PhoneAuthError.InvalidRefreshToken
                "INACTIVITY_EXPIRED" -> PhoneAuthError.InactivityExpired
                "DEVICE_MISMATCH" -> PhoneAuthError.DeviceMismatch
                "FAMILY_REVOKED" -> PhoneAuthError.FamilyRevoked
                else -> PhoneAuthError.Unknown(code, errorCode)
            }
            403 -> when (errorCode) {
                "ACCOUNT_DISABLED" -> PhoneAuthError.AccountDisabled
                "BUSINESS_USER_PHONE_LOGIN_DISABLED" -> PhoneAuthError.BusinessUserDisabled
                "FORCE_PASSWORD_RESET" -> PhoneAuthError.ForcePasswordReset
                "CAPTCHA_FAILED" -> PhoneAuthError.CaptchaFailed
                else -> PhoneAuthError.Unknown(code, errorCode)
            }
            409 -> when (errorCode) {
                "PHONE_ALREADY_REGISTERED" -> PhoneAuthError.PhoneAlreadyRegistered
                else -> PhoneAuthError.Unknown(code, errorCode)
            }
            // Only 429 and 503 compute a retry hint; other statuses never read `retry_after`.
            429 -> PhoneAuthError.RateLimited(retryAfterSeconds(body, retryAfterHeader))
            500 -> when (errorCode) {
                "SESSION_ERROR" -> PhoneAuthError.SessionError
                else -> PhoneAuthError.Unknown(code, errorCode)
            }
            503 -> PhoneAuthError.TemporarilyUnavailable(
                retryAfterSeconds(body, retryAfterHeader),
            )
            // Gateway failures ignore the body's error code and keep only the status.
            502, 504 -> PhoneAuthError.Upstream(code)
            else -> PhoneAuthError.Unknown(code, errorCode)
        }
    }

    private fun parse(body: String?): JSONObject? {
        // A null or whitespace-only body skips JSON parsing entirely.
        if (body.isNullOrBlank()) return null
        return try {
            // Throws on text that is not a JSON object, such as an array or an HTML error page;
            // the catch turns that into null.
            JSONObject(body)
        } catch (_: Exception) {
            null
        }
    }
}
