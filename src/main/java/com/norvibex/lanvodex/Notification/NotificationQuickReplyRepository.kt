/*
 * Declares the three event streams the quick-reply view model reads, so any implementation can be
 * passed to its constructor.
 */
package com.norvibex.lanvodex.Notification

import com.norvibex.lanvodex.ConversationDetailList.AudioUiEvent
import kotlinx.coroutines.flow.Flow

interface NotificationQuickReplyRepository {
    fun finishedRecordingEvents(): Flow<Unit>
    fun audioPermRequests(): Flow<Unit>
    fun audioUiEvents(): Flow<AudioUiEvent>
}
