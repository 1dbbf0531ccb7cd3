/*
 * Exposes an untyped upstream flow as transcription updates, and each collect call subscribes
 * upstream once through a fresh mapping collector.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesTranscriptionFlow(
    private val upstream: Flow<Any?>,
) : Flow<CellUpdate.Transcription?> {
    override suspend fun collect(collector: FlowCollector<CellUpdate.Transcription?>) {
        upstream.collect(CellUpdatesTranscriptionCollector(collector))
    }
}
