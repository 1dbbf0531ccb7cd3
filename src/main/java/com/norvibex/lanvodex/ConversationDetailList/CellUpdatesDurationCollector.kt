/*
 * Maps each upstream ContentValues to a Duration update keyed by "refers_to", emitting null for
 * anything else.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesDurationCollector<T>(private val collector: FlowCollector<CellUpdate.Duration?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val tuple = value as? ContentValues
        // An absent duration or status becomes 0, so a row holding only "refers_to" yields
        // Duration(id, 0, 0).
        val emittable = tuple?.getAsString("refers_to")?.let { referringMessageId ->
            CellUpdate.Duration(referringMessageId,
                tuple.getAsInteger("duration_ms") ?: 0,
                tuple.getAsInteger("download_status") ?: 0)
        }
        collector.emit(emittable)
    }
}
