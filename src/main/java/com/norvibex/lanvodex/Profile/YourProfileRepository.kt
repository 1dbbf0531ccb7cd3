package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.contacts.Profile

/** Own-user profile persistence and username flows. */
interface YourProfileRepository {
    /**
     * Nullable, so callers must handle no profile being returned.
     */
    suspend fun loadMyProfile(contactId: String): Profile?

    suspend fun checkUsernameAvailable(cameraId: String): UsernameCheck

    suspend fun setMyUsername(cameraId: String, username: String): SetUsernameResult

    suspend fun persistProfile(profile: Profile): Boolean
}
