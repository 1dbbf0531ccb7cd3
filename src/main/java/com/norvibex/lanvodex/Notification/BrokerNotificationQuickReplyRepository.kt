/*
 * Turns broker messages and a local broadcast, each named by a string from the injected key set,
 * into flows. The two broker flows keep only the fact that a message arrived, while the broadcast
 * flow wraps each item in an AudioUiEvent.
 */
package com.norvibex.lanvodex.Notification

import com.norvibex.lanvodex.ConversationDetailList.AudioUiEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class BrokerNotificationQuickReplyRepository(
        private val keys: NotificationQuickReplyBrokerKeys = NotificationQuickReplyBrokerKeys()
) : NotificationQuickReplyRepository {

    /**
     * Unlike the permission flow, this drops messages queued before collection
     * (deliverQueued = false); mapping to Unit discards the message payload.
     */
    override fun finishedRecordingEvents(): Flow<Unit> =
            ChangeSignalFlow.brokerMessages(keys.finishedRecording, deliverQueued = false)
                .map { Unit }

    /**
     * With deliverQueued = true, a request sent before anyone collects still reaches the first
     * collector.
     */
    override fun audioPermRequests(): Flow<Unit> =
            ChangeSignalFlow.brokerMessages(keys.audioPermNeeded, deliverQueued = true)
                .map { Unit }

    override fun audioUiEvents(): Flow<AudioUiEvent> =
            ChangeSignalFlow.localBroadcastEvents(keys.audioUiAction) {
                // Each broadcast becomes an AudioUiEvent with null as its first argument and the
                // lambda's value as its second.
                AudioUiEvent(null, it)
            }
}
