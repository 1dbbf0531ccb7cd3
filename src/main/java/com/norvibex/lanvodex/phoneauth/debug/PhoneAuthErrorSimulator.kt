package com.norvibex.lanvodex.phoneauth.debug

import java.util.HashMap

/**
 * Debug-only hook that lets the tester force the phone-auth transport
 * to return a specific error response per endpoint.
 *
 * ---
 *
 * Usage from the debug panel:
 *
 * ```
 * PhoneAuthErrorSimulator.set(
 *   "3/cs/phone/verify",
 *   PhoneAuthErrorSimulator.Simulated(
 *     status = 404,
 *     body = """{"error":"USER_NOT_FOUND","verified":true}""",
 *     retryAfterHeader = null,
 *   ),
 * )
 * ```
 *
 * Thread-safe.
 */
object PhoneAuthErrorSimulator {

    /**
     * Equality covers all three fields. Presets leave retryAfterHeader null except for
     * TEMPORARILY_UNAVAILABLE.
     */
    data class Simulated(
        val status: Int,
        val body: String,
        val retryAfterHeader: String? = null,
    )

    /** Endpoint keys the simulator supports. */
    val ENDPOINTS = listOf(
        "3/cs/phone/send_code",
        "3/cs/phone/verify",
        "3/cs/phone/signup",
        "3/cs/phone/refresh",
        "debug/facebook_start_session",
    )

    /** JSON body for the Facebook start-session "account creation disabled" response. */
    fun facebookAccountCreationDisabledBody(): String =
        """{"error":"We are no longer creating new accounts with Sign in with Facebook.","rv_key":true}"""

    const val FACEBOOK_START_SESSION = "debug/facebook_start_session"

    /**
     * Same text as the error field in facebookAccountCreationDisabledBody. Change both together.
     */
    const val FACEBOOK_ACCOUNT_CREATION_DISABLED_MESSAGE =
        "We are no longer creating new accounts with Sign in with Facebook."

    private val overrides = HashMap<String, Simulated>()

    /**
     * Set or clear an override for one endpoint. Passing null clears
     * that endpoint's override.
     */
    @Synchronized
    fun set(endpoint: String, simulated: Simulated?) {
        // Null removes the entry, so overrideFor returns null and the endpoint is live again.
        if (simulated == null) overrides.remove(endpoint) else overrides[endpoint] = simulated
    }

    @Synchronized
    fun overrideFor(endpoint: String): Simulated? = overrides[endpoint]

    @Synchronized
    fun reset() { overrides.clear() }

    /** Snapshot for the debug panel's "currently active overrides" strip. */
    @Synchronized
    fun summary(): String =
        if (overrides.isEmpty()) "All endpoints: live"
        else overrides.entries.joinToString { "${it.key.substringAfterLast('/')}=${it.value.status}" }

    /** NeedsSignup body without matching_accounts. */
    fun fakeNeedsSignupBody(): String {
        // The timestamp makes each call's body different. Callers that compare bodies must keep
        // one generated string rather than calling this again.
        val ticket = "sim-ticket-${System.currentTimeMillis()}"
        return """
            {"error":"USER_NOT_FOUND","verified":true,"signup_ticket":"$ticket","signup_ticket_expires_in":600}
        """.trimIndent().replace("\n", "")
    }

    /**
     * NeedsSignup body carrying two matching accounts. The
     * matching_accounts list carries synthetic IDs prefixed "sim-".
     */
    fun fakeNeedsSignupWithMatchesBody(): String {
        // The ticket varies per call, as in fakeNeedsSignupBody.
        val ticket = "sim-ticket-${System.currentTimeMillis()}"
        return """
            {"error":"USER_NOT_FOUND","verified":true,"signup_ticket":"$ticket","signup_ticket_expires_in":600,"matching_accounts":[{"user_id":"sim-u1","display_name":"Sample Tester","username":"sample_user_a","email_masked":"ab******@mail.example"},{"user_id":"sim-u2","display_name":"Sample Tester","username":"sample_user_b","email_masked":"cd*****************@mail.example"}]}
        """.trimIndent().replace("\n", "")
    }
}
