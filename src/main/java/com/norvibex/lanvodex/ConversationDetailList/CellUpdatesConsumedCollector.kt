/*
 * Converts each upstream value into a Consumed update, emitting null downstream when the value is
 * not ContentValues or lacks "refers_to", so every input produces exactly one emit.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesConsumedCollector<T>(private val collector: FlowCollector<CellUpdate.Consumed?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val tuple = value as? ContentValues
        val emittable = tuple?.getAsString("refers_to")?.let { referringMessageId ->
            CellUpdate.Consumed(referringMessageId, tuple.getAsInteger("consumed"))
        }
        collector.emit(emittable)
    }
}
