package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.contacts.Profile

/**
 * Seam between [FriendsViewModel] and the friend-profile machinery: resolves
 * friend user ids to [Profile]s and maps profiles to [FriendRow]s.
 */
interface FriendsActivityRepository {
    /**
     * Resolves the profiles for [friendIds].
     */
    suspend fun loadFriendProfiles(friendIds: List<String>): List<Profile>

    /**
     * Derives the [FriendRow] list from [profiles].
     */
    suspend fun mapRows(profiles: List<Profile>): List<FriendRow>
}
