/*
 * Suspending operations for loading and saving the own user's profile and for checking and setting
 * its username.
 */
package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.contacts.Profile

/** Own-user profile persistence and username flows. */
interface YourProfileRepository {
    suspend fun loadMyProfile(userId: String): Profile?

    suspend fun checkUsernameAvailable(username: String): UsernameCheck

    suspend fun setMyUsername(username: String, userId: String): SetUsernameResult

    suspend fun persistProfile(profile: Profile): Boolean
}
