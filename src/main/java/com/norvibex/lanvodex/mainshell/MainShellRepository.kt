package com.norvibex.lanvodex.mainshell

import com.norvibex.lanvodex.contacts.Profile

import kotlinx.coroutines.flow.Flow

/**
 * Data sources for the main shell's chrome.
 */
interface MainShellRepository {

    /**
     * Flow of the current user's [Profile], re-read whenever
     * `MessageContentProvider.CONTENT_PROFILE_URI` changes. Nullable because
     * the profile may not be available yet.
     */
    fun myProfile(): Flow<Profile?>

    /**
     * Fire a forced refresh of the current user's profile; the result reaches
     * consumers through [myProfile].
     */
    fun refreshMyProfile()

    /**
     * Ticks whenever an `upgrade_pro` broker event arrives.
     */
    fun proBadgeTicks(): Flow<Unit>

    /**
     * Returns the current count of unsent messages.
     */
    suspend fun unsentMessageCount(): Int
}
