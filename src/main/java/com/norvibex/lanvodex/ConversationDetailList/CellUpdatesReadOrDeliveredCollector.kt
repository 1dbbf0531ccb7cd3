/*
 * Maps each upstream ContentValues holding "message_id" to a ReadOrDelivered update; any other
 * value, including ContentValues without that key, is forwarded as null.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesReadOrDeliveredCollector<T>(private val collector: FlowCollector<CellUpdate.ReadOrDelivered?>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val tuple = value as? ContentValues
        val emittable = tuple?.getAsString("message_id")?.let { messageId ->
            CellUpdate.ReadOrDelivered(messageId)
        }
        collector.emit(emittable)
    }
}
