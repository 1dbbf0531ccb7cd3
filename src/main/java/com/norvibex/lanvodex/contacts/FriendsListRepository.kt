package com.norvibex.lanvodex.contacts

/**
 * Source of the rows shown in the Friends list.
 */
interface FriendsListRepository {
    /**
     * Loads the friends list.
     */
    suspend fun loadFriends(): List<FriendsListRow>

    /**
     * Loads the rows for a single id.
     */
    suspend fun loadSingle(userId: String): List<FriendsListRow>

    /**
     * Runs a remote search for the query.
     */
    suspend fun searchRemote(query: String): List<FriendsListRow>
}
