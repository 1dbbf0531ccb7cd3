package com.norvibex.lanvodex.Profile

import android.net.Uri
import com.norvibex.lanvodex.contacts.Profile
import kotlinx.coroutines.flow.Flow

/**
 * Seam between the own-profile screen and the profile machinery.
 */
interface MyProfileRepository {

    /**
     * Streams the timeline rows for [threadId].
     */
    fun timelineRows(threadId: String): Flow<List<TimelineMessageRow>>

    /**
     * Uploads the new profile picture from [uri] for [profile] and returns the
     * outcome as a [ProfilePicUploadResult].
     */
    suspend fun uploadProfilePic(
        profile: Profile?,
        uri: Uri,
    ): ProfilePicUploadResult
}
