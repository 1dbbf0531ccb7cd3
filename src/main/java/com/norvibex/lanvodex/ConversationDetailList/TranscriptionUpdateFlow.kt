/*
 * Presents an upstream flow as nullable TranscriptionUpdate events, with the conversion happening
 * inside TranscriptionUpdateCollector during collection.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.TranscriptionUpdate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TranscriptionUpdateFlow(private val upstream: Flow<Any?>): Flow<TranscriptionUpdate?> {
    override suspend fun collect(collector: FlowCollector<TranscriptionUpdate?>) {
        // Nothing runs until collect is called, so the flow stays cold like its upstream.
        upstream.collect(TranscriptionUpdateCollector(collector))
    }

}
