package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.contacts.Profile
import kotlinx.coroutines.flow.Flow

/**
 * Data surface for the public profile screen.
 */
interface PublicProfileRepository {
    /**
     * Observe the timeline rows for [threadId].
     */
    fun timelineRows(threadId: String): Flow<List<TimelineMessageRow>>

    /**
     * Fetch a profile record by username.
     *
     * @return the [Profile] record, or null when the username is not found
     */
    suspend fun fetchProfileByUsername(username: String): Profile?
}
