package com.norvibex.lanvodex.phoneclaim

import org.json.JSONObject

/**
 * HTTP status (+ optional server-supplied short code) → user-facing copy + enum failure reason.
 *
 * Every mapper here returns a fixed string or enum value; no exception messages or
 * server-supplied error strings are passed through.
 */
object PhoneClaimErrorMapper {

    /** Sentinel status for "couldn't reach the server" (failure before any response). */
    const val NETWORK_ERROR = -1

    /** Failure reason reported as `last_failure_reason`. */
    enum class FailureReason(val value: String) {
        WRONG_CODE("wrong_code"),
        CONFLICT("conflict"),
        RATE_LIMITED("rate_limited"),
        INVALID_PHONE("invalid_phone"),
        UPSTREAM_ERROR("upstream_error"),
        NETWORK("network"),
        OTHER("other"),
    }

    /**
     * Map HTTP status (+ optional server short code) to user-facing copy. A fixed fallback
     * is returned for non-mapped statuses.
     */
    fun userFacingMessage(statusCode: Int, serverErrorCode: String = ""): String = when (statusCode) {
        // Uses contains, not equality, so any short code that includes INVALID_PHONE matches.
        400 -> when {
            serverErrorCode.contains("INVALID_PHONE") -> "Invalid phone number. Please check and try again."
            else -> "Invalid request. Please check your input."
        }
        // Always the wrong-code copy for 401, whereas failureReason only reports WRONG_CODE when
        // the short code includes VERIFICATION_FAILED.
        401 -> "That code didn't work. Try again or resend."
        429 -> "Too many attempts. Please wait a moment and try again."
        NETWORK_ERROR -> "Couldn't reach Lanvodex. Check your connection and try again."
        else -> "Something went wrong. Please try again."
    }

    /**
     * Map statusCode (+ optional server short code) to a [FailureReason] enum value.
     * [FailureReason.OTHER] is the default.
     */
    fun failureReason(statusCode: Int, serverErrorCode: String = ""): FailureReason = when (statusCode) {
        // NETWORK_ERROR is -1, which never collides with a real HTTP status.
        NETWORK_ERROR -> FailureReason.NETWORK
        400 -> when {
            serverErrorCode.contains("INVALID_PHONE") -> FailureReason.INVALID_PHONE
            else -> FailureReason.OTHER
        }
        401 -> when {
            serverErrorCode.contains("VERIFICATION_FAILED") -> FailureReason.WRONG_CODE
            else -> FailureReason.OTHER
        }
        // 409 and 502 get their own reasons, but userFacingMessage gives them the generic fallback
        // copy.
        409 -> FailureReason.CONFLICT
        502 -> FailureReason.UPSTREAM_ERROR
        429 -> FailureReason.RATE_LIMITED
        else -> FailureReason.OTHER
    }

    /**
     * Extract the server-supplied `error` (or, if empty, `message`) short code from the
     * response body. Returns an empty string for a null, blank or non-JSON body.
     */
    fun serverErrorCode(rawErrorBody: String?): String {
        // Returns "" rather than null, so the result can go straight into the String parameters of
        // the mappers above.
        if (rawErrorBody.isNullOrBlank()) return ""
        return try {
            val obj = JSONObject(rawErrorBody)
            // optString returns "" for a missing key, so {"message":"X"} yields "X". A JSON array
            // or plain text makes the constructor throw, which yields "".
            obj.optString("error", "").ifEmpty { obj.optString("message", "") }
        } catch (_: Exception) {
            ""
        }
    }
}
