package com.norvibex.lanvodex.phoneauth

import org.json.JSONObject

/**
 * Parsed view of a session response. The JSON object is kept as the
 * source of truth; the properties below read fields from it.
 *
 *  - [newUserCreated] — whether the server created a new user
 *  - [mintRefreshSkippedReason] — null unless the server reported a reason
 */
class SessionPayload(val json: JSONObject) {
    /**
     * Each getter re-reads json on every access; a missing field reads as "" rather than throwing.
     */
    val userId: String get() = json.optString("user_id", "")
    val sessionKey: String get() = json.optString("Rv_session_key", "")
    val refreshToken: String get() = json.optString("refresh_token", "")
    val refreshTokenExpiresAt: String get() = json.optString("refresh_token_expires_at", "")
    val loginPhone: String get() = json.optString("login_phone", "")
    val newUserCreated: Boolean get() = json.optBoolean("new_user_created", false)
    /**
     * An empty reason counts as absent and yields null.
     */
    val mintRefreshSkippedReason: String?
        get() = json.optString("mint_refresh_skipped_reason", "")
            .takeIf { it.isNotEmpty() }

    /**
     * Address of the "secure" entry of "home_router", falling back to the
     * "home_router" object itself; empty if absent.
     */
    val homeRouterHost: String
        get() {
            val hr = json.optJSONObject("home_router") ?: return ""
            val secure = hr.optJSONObject("secure")
            // If "secure" exists but lacks "address", the result is "" with no fallback to the
            // outer object.
            val src = secure ?: hr
            return src.optString("address", "")
        }

    override fun toString(): String =
        // No user id in logs.
        "SessionPayload(user=${userId.isNotEmpty()} newUser=$newUserCreated)"
}
