/*
 * Converts upstream ContentValues into PostResult updates keyed by "message_id", and emits null
 * otherwise.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesPostResultCollector<T>(private val collector: FlowCollector<CellUpdate.PostResult?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val tuple = value as? ContentValues
        // The flag is true only when "upload_status" equals 1; any other number or a missing key
        // gives false.
        val emittable = tuple?.getAsString("message_id")?.let { messageId ->
            CellUpdate.PostResult(messageId, tuple.getAsInteger("upload_status") == 1)
        }
        collector.emit(emittable)
    }
}
