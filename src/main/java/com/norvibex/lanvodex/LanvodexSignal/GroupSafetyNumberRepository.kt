package com.norvibex.lanvodex.LanvodexSignal

import kotlinx.coroutines.flow.Flow

/**
 * Data source for [GroupSafetyNumberViewModel].
 */
interface GroupSafetyNumberRepository {

    /**
     * Emits the safety-number rows for [participants] of [threadId], and
     * emits again whenever the underlying change signals tick.
     */
    fun safetyRows(threadId: String, participants: List<String>): Flow<GroupSafetyRows>

    /**
     * Requests profiles for any of [participants] that aren't loaded yet.
     */
    fun fetchMissingProfiles(participants: List<String>)
}
