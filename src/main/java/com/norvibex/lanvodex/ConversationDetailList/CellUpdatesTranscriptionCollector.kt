/*
 * Maps each upstream value to a nullable transcription update and forwards it, keeping one
 * downstream emission per upstream value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesTranscriptionCollector(
    private val downstream: FlowCollector<CellUpdate.Transcription?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val envelope = value as? ContentValues
        val payload = envelope?.let { e ->
            val ref = e.getAsString("refers_to") ?: return@let null
            CellUpdate.Transcription(
                messageId = ref,
                body      = e.getAsString("body"),
            )
        }
        downstream.emit(payload)
    }
}
