package com.norvibex.lanvodex.Profile

import org.json.JSONObject

/**
 * Data layer for the edit-profile screen.
 */
interface EditProfileRepository {
    /** Check whether a username is available. */
    suspend fun checkUsername(username: String): UsernameCheckResult

    /** Save the parsed edit-profile fields, given the original
     *  profile details if known. */
    suspend fun saveProfile(
        fields: EditProfileFields,
        origDetails: JSONObject?,
    ): SaveResult

    /** Change the username from [origUsername] to [newUsername]. */
    suspend fun setUsername(
        origUsername: String,
        newUsername: String,
    ): SetUsernameResult
}
