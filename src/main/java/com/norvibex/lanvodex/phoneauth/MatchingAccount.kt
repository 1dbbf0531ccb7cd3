package com.norvibex.lanvodex.phoneauth

import org.json.JSONArray
import org.json.JSONObject

/**
 * One account candidate matching a phone number, with JSON (de)serialisation.
 *
 * `display_name` is the readable name, `username` the account's username and `emailMasked`
 * a masked form of the account's email. `emailMasked` and `imageId` may be missing.
 */
data class MatchingAccount(
    val userId: String,
    val displayName: String,
    val username: String,
    val emailMasked: String?,
    val imageId: String?,
) {
    /** First name from display_name (trimmed, up to the first space). Falls back
     *  to username when that is empty. */
    val firstName: String
        get() {
            val trimmed = displayName.trim()
            if (trimmed.isEmpty()) return username
            // For example, "  Ann Lee " gives "Ann".
            return trimmed.substringBefore(' ').ifEmpty { username }
        }

    fun toJson(): JSONObject =
        JSONObject()
            .put(KEY_USER_ID, userId)
            .put(KEY_DISPLAY_NAME, displayName)
            .put(KEY_USERNAME, username)
            .putOpt(KEY_EMAIL_MASKED, emailMasked)
            .putOpt(KEY_IMAGE_ID, imageId)

    companion object {
        const val KEY_USER_ID = "user_id"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_USERNAME = "username"
        const val KEY_EMAIL_MASKED = "email_masked"
        const val KEY_IMAGE_ID = "image_id"

        /** Maximum number of accounts kept when parsing a list. */
        const val MAX_ACCOUNTS = 10

        fun fromJson(obj: JSONObject): MatchingAccount? {
            val username = obj.optString(KEY_USERNAME, "").trim()
            // Username is the only required field; entries without one are dropped.
            if (username.isEmpty()) return null
            return MatchingAccount(
                userId = obj.optString(KEY_USER_ID, ""),
                displayName = obj.optString(KEY_DISPLAY_NAME, "").ifBlank { username },
                username = username,
                emailMasked = obj.optString(KEY_EMAIL_MASKED, "").takeIf { it.isNotBlank() },
                imageId = obj.optString(KEY_IMAGE_ID, "").takeIf { it.isNotBlank() },
            )
        }

        fun listFromJson(array: JSONArray?): List<MatchingAccount> {
            if (array == null) return emptyList()
            val out = ArrayList<MatchingAccount>(array.length().coerceAtMost(MAX_ACCOUNTS))
            for (i in 0 until array.length()) {
                // The cap counts kept accounts, not scanned entries; non-objects and invalid
                // entries are skipped without using a slot.
                if (out.size >= MAX_ACCOUNTS) break
                val obj = array.optJSONObject(i) ?: continue
                fromJson(obj)?.let(out::add)
            }
            return out
        }

        // Writes every account given; MAX_ACCOUNTS is only applied when parsing.
        fun listToJson(accounts: List<MatchingAccount>): JSONArray {
            val array = JSONArray()
            accounts.forEach { array.put(it.toJson()) }
            return array
        }
    }
}
