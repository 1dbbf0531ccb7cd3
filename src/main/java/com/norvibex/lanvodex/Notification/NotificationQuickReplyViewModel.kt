/*
 * Exposes the repository's three flows as view model properties. Each flow is obtained once, when
 * the view model is constructed.
 */
package com.norvibex.lanvodex.Notification

import androidx.lifecycle.ViewModel
import com.norvibex.lanvodex.ConversationDetailList.AudioUiEvent
import kotlinx.coroutines.flow.Flow

class NotificationQuickReplyViewModel @JvmOverloads constructor(
    repository: NotificationQuickReplyRepository = BrokerNotificationQuickReplyRepository()
) : ViewModel() {

    val finishedRecordingEvents: Flow<Unit> = repository.finishedRecordingEvents()
    val audioPermRequests: Flow<Unit> = repository.audioPermRequests()
    val audioUiEvents: Flow<AudioUiEvent> = repository.audioUiEvents()
}
