package com.norvibex.lanvodex.Profile

import org.json.JSONObject

/**
 * Data layer for the edit-profile screen.
 */
interface EditProfileRepository {
    /** Check whether a username is available. */
    suspend fun checkUsername(username: String): UsernameCheckResult

    /** Save the parsed edit-profile fields, given the location
     *  geo tag if known. */
    suspend fun saveProfile(
        fields: EditProfileFields,
        geoTag: JSONObject?,
    ): SaveResult

    /** Set [username] as the username of [userId]. */
    suspend fun setUsername(
        userId: String,
        username: String,
    ): SetUsernameResult
}
