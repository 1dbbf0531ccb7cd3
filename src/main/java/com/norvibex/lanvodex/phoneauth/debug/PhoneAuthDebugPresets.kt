package com.norvibex.lanvodex.phoneauth.debug

import com.norvibex.lanvodex.phoneauth.PhoneAuthError
import java.net.HttpURLConnection

/**
 * Enumerates the "what should the server return?" presets that the
 * debug toolkit exposes per endpoint. Each preset is a
 * [PhoneAuthErrorSimulator.Simulated] paired with the error the client
 * should map to.
 */
object PhoneAuthDebugPresets {

    /**
     * selectedLabel returns this when an endpoint has no override, so it must stay equal to the
     * live preset's label.
     */
    const val LIVE_LABEL = "none (live)"
    const val NEEDS_SIGNUP_LABEL = "404 NeedsSignup"
    const val NEEDS_SIGNUP_MATCHES_LABEL = "404 NeedsSignup + 2 accounts"
    const val FACEBOOK_BLOCKED_LABEL = "403 AccountCreationDisabled"

    /** Retry-after seconds used by the rate-limited and unavailable presets. */
    private const val RATE_LIMITED_SECONDS = 30
    /**
     * Unlike the rate-limited presets, the unavailable presets send this value twice: as the
     * body's retry_after and as the Retry-After header.
     */
    private const val UNAVAILABLE_SECONDS = 20

    /**
     * The label is what selectedLabel reports back. Presets built by wire are labelled "<status>
     * <code>", e.g. "429 RATE_LIMITED".
     */
    data class Preset(
        /** Human-readable label shown in the dropdown. */
        val label: String,
        /**
         * Wire-shape the sealed mapper consumes. `null` means the
         * endpoint returns live HTTP — passed to
         * [PhoneAuthErrorSimulator.set] as "clear the override".
         */
        val simulated: PhoneAuthErrorSimulator.Simulated?,
        /** Error the preset should map to; `null` where no [PhoneAuthError] is expected. */
        val expectedError: PhoneAuthError?,
    )

    /**
     * Heads every endpoint list. Its null simulated makes apply clear the override instead of
     * storing one.
     */
    private val live = Preset(
        label = LIVE_LABEL,
        simulated = null,
        expectedError = null,
    )

    /** Builds a preset whose body is the `{"error":"<code>"...}` envelope. */
    private fun wire(
        status: Int,
        code: String,
        expectedError: PhoneAuthError,
        extraMessage: String = "",
        retryAfter: String? = null,
    ): Preset = Preset(
        label = "$status $code",
        simulated = PhoneAuthErrorSimulator.Simulated(
            status = status,
            body = """{"error":"$code"$extraMessage}""",
            retryAfterHeader = retryAfter,
        ),
        expectedError = expectedError,
    )

    /**
     * Shared by verify, signup and refresh. send_code has its own 403 preset, CAPTCHA_FAILED,
     * instead.
     */
    private val blocked403 = listOf(
        wire(403, "ACCOUNT_DISABLED", PhoneAuthError.AccountDisabled),
        wire(403, "BUSINESS_USER_PHONE_LOGIN_DISABLED", PhoneAuthError.BusinessUserDisabled),
        wire(403, "FORCE_PASSWORD_RESET", PhoneAuthError.ForcePasswordReset),
    )

    private val sendCode = listOf(
        live,
        wire(400, "INVALID_REQUEST", PhoneAuthError.InvalidRequest("INVALID_REQUEST")),
        wire(400, "INVALID_PHONE", PhoneAuthError.InvalidPhone),
        wire(400, "CAPTCHA_REQUIRED", PhoneAuthError.CaptchaRequired),
        wire(403, "CAPTCHA_FAILED", PhoneAuthError.CaptchaFailed),
    ) + listOf(
        wire(429, "RATE_LIMITED", PhoneAuthError.RateLimited(RATE_LIMITED_SECONDS),
            extraMessage = ",\"retry_after\":$RATE_LIMITED_SECONDS"),
        wire(503, "TEMPORARILY_UNAVAILABLE",
            PhoneAuthError.TemporarilyUnavailable(UNAVAILABLE_SECONDS),
            extraMessage = ",\"retry_after\":$UNAVAILABLE_SECONDS",
            retryAfter = UNAVAILABLE_SECONDS.toString()),
        wire(502, "UPSTREAM", PhoneAuthError.Upstream(502)),
        wire(504, "UPSTREAM", PhoneAuthError.Upstream(504)),
    )

    /**
     * Both NeedsSignup bodies are built once, when this object initialises, so the ticket
     * timestamp is fixed and selectedLabel can find them again by body equality. Both are 404, so
     * status alone could not tell them apart.
     */
    private val verify = listOf(
        live,
        wire(401, "VERIFICATION_FAILED", PhoneAuthError.VerificationFailed),
        // Inline NeedsSignup bodies. `matching_accounts` uses synthetic
        // IDs starting with "sim-".
        Preset(
            label = "404 NeedsSignup",
            simulated = PhoneAuthErrorSimulator.Simulated(
                HttpURLConnection.HTTP_NOT_FOUND,
                PhoneAuthErrorSimulator.fakeNeedsSignupBody(),
            ),
            expectedError = null,
        ),
        Preset(
            label = NEEDS_SIGNUP_MATCHES_LABEL,
            simulated = PhoneAuthErrorSimulator.Simulated(
                HttpURLConnection.HTTP_NOT_FOUND,
                PhoneAuthErrorSimulator.fakeNeedsSignupWithMatchesBody(),
            ),
            expectedError = null,
        ),
    ) + blocked403 + listOf(
        wire(429, "RATE_LIMITED", PhoneAuthError.RateLimited(RATE_LIMITED_SECONDS),
            extraMessage = ",\"retry_after\":$RATE_LIMITED_SECONDS"),
        wire(503, "TEMPORARILY_UNAVAILABLE",
            PhoneAuthError.TemporarilyUnavailable(UNAVAILABLE_SECONDS),
            extraMessage = ",\"retry_after\":$UNAVAILABLE_SECONDS",
            retryAfter = UNAVAILABLE_SECONDS.toString()),
        wire(500, "SESSION_ERROR", PhoneAuthError.SessionError),
        wire(502, "UPSTREAM", PhoneAuthError.Upstream(502)),
    )

    private val signup = listOf(
        live,
        wire(400, "INVALID_REQUEST", PhoneAuthError.InvalidRequest("INVALID_REQUEST")),
        wire(400, "SIGNUP_REJECTED", PhoneAuthError.SignupRejected("Rejected by debug preset"),
            extraMessage = ",\"message\":\"Rejected by debug preset\""),
        wire(401, "INVALID_SIGNUP_TICKET", PhoneAuthError.InvalidSignupTicket),
        wire(401, "DEVICE_MISMATCH", PhoneAuthError.DeviceMismatch),
        wire(409, "PHONE_ALREADY_REGISTERED", PhoneAuthError.PhoneAlreadyRegistered),
    ) + blocked403 + listOf(
        wire(429, "RATE_LIMITED", PhoneAuthError.RateLimited(RATE_LIMITED_SECONDS),
            extraMessage = ",\"retry_after\":$RATE_LIMITED_SECONDS"),
        wire(503, "TEMPORARILY_UNAVAILABLE",
            PhoneAuthError.TemporarilyUnavailable(UNAVAILABLE_SECONDS),
            extraMessage = ",\"retry_after\":$UNAVAILABLE_SECONDS",
            retryAfter = UNAVAILABLE_SECONDS.toString()),
        wire(502, "UPSTREAM", PhoneAuthError.Upstream(502)),
    )

    /**
     * Several presets here share status 401, and only the body tells them apart in selectedLabel.
     */
    private val refresh = listOf(
        live,
        wire(401, "FAMILY_REVOKED", PhoneAuthError.FamilyRevoked),
        wire(401, "INVALID_REFRESH_TOKEN", PhoneAuthError.InvalidRefreshToken),
        wire(401, "DEVICE_MISMATCH", PhoneAuthError.DeviceMismatch),
        wire(401, "INACTIVITY_EXPIRED", PhoneAuthError.InactivityExpired),
        wire(400, "MISSING_DEVICE_ID", PhoneAuthError.MissingDeviceId),
    ) + blocked403 + listOf(
        wire(429, "RATE_LIMITED", PhoneAuthError.RateLimited(RATE_LIMITED_SECONDS),
            extraMessage = ",\"retry_after\":$RATE_LIMITED_SECONDS"),
        wire(503, "TEMPORARILY_UNAVAILABLE",
            PhoneAuthError.TemporarilyUnavailable(UNAVAILABLE_SECONDS),
            extraMessage = ",\"retry_after\":$UNAVAILABLE_SECONDS",
            retryAfter = UNAVAILABLE_SECONDS.toString()),
        wire(502, "UPSTREAM", PhoneAuthError.Upstream(502)),
        wire(504, "UPSTREAM", PhoneAuthError.Upstream(504)),
    )

    /** Presets for the pre-login `debug/facebook_start_session` simulator. */
    private val facebook = listOf(
        live,
        Preset(
            label = FACEBOOK_BLOCKED_LABEL,
            simulated = PhoneAuthErrorSimulator.Simulated(
                status = 403,
                body = PhoneAuthErrorSimulator.facebookAccountCreationDisabledBody(),
            ),
            expectedError = null,
        ),
    )

    /** Returns the preset list for a simulated endpoint path. Unknown paths fall back to just `live`. */
    fun forEndpoint(endpoint: String): List<Preset> = when (endpoint) {
        "3/cs/phone/send_code" -> sendCode
        "3/cs/phone/verify" -> verify
        "3/cs/phone/signup" -> signup
        "3/cs/phone/refresh" -> refresh
        // Keyed by the simulator's constant, which equals the last ENDPOINTS entry.
        PhoneAuthErrorSimulator.FACEBOOK_START_SESSION -> facebook
        else -> listOf(live)
    }

    /** Short suffix used for UI display + test tags — `3/cs/phone/verify` → `verify`. */
    fun shortName(endpoint: String): String = endpoint.substringAfterLast('/')

    /**
     * Applies [preset] to [endpoint] on the shared simulator singleton.
     * Passing `LIVE_LABEL`'s [Preset] (i.e. `simulated == null`)
     * clears the override.
     */
    fun apply(endpoint: String, preset: Preset) {
        // A null simulated removes the endpoint's override. Otherwise it replaces any earlier
        // override for that endpoint.
        PhoneAuthErrorSimulator.set(endpoint, preset.simulated)
    }

    /**
     * Returns the label of the preset matching the *current* override at
     * [endpoint]. Returns [LIVE_LABEL] when no override is set, and
     * `"<status> (custom)"` when no preset matches the override.
     */
    fun selectedLabel(endpoint: String): String {
        val override = PhoneAuthErrorSimulator.overrideFor(endpoint) ?: return LIVE_LABEL
        // Matches on status and body only; retryAfterHeader is not compared. The live preset never
        // matches because its null simulated yields a null status. The first match wins. An
        // override whose body fits no preset, e.g. status 418, reads as "418 (custom)".
        return forEndpoint(endpoint).firstOrNull { preset ->
            preset.simulated?.status == override.status &&
                preset.simulated.body == override.body
        }?.label ?: "${override.status} (custom)"
    }
}
