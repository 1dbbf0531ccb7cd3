package com.norvibex.lanvodex.phoneauth.session

import org.json.JSONObject

/**
 * The phone-session credentials the token store holds: the refresh token and
 * its expiry, the device id they were minted under, and the phone number and
 * user id of the account. `toJson`/`fromJson` serialize the whole record.
 */
data class PhoneSessionTokens(
    val refreshToken: String,
    val refreshTokenExpiresAt: String,
    val deviceId: String,
    val phoneE164: String,
    val userId: String,
) {
    /** Serialize for storage. `rt`/`exp` are the refresh-token pair; `dev`/
     *  `ph`/`uid` the device id, phone number and user id. */
    fun toJson(): String = JSONObject()
        .put("rt", refreshToken)
        .put("exp", refreshTokenExpiresAt)
        .put("dev", deviceId)
        .put("ph", phoneE164)
        .put("uid", userId)
        .toString()

    companion object {
        /** Parse a stored JSON blob. Throws when the input isn't JSON or
         *  has no `dev`. */
        fun fromJson(s: String): PhoneSessionTokens {
            // Input that isn't JSON or lacks dev throws JSONException. Every other absent field
            // becomes "".
            val o = JSONObject(s)
            return PhoneSessionTokens(
                refreshToken = o.optString("rt"),
                refreshTokenExpiresAt = o.optString("exp"),
                deviceId = o.getString("dev"),
                phoneE164 = o.optString("ph"),
                userId = o.optString("uid"),
            )
        }
    }
}
