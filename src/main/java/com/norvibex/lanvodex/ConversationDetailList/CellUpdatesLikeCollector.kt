/*
 * Turns upstream ContentValues carrying a "likes" key into Like updates for "message_id"; every
 * other value emits null.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesLikeCollector<T>(private val collector: FlowCollector<CellUpdate.Like?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val tuple = value as? ContentValues
        // Only the key's presence is checked, so a "likes" entry holding null still produces an
        // update.
        val emittable = tuple?.takeIf { it.containsKey("likes") }
            ?.getAsString("message_id")
            ?.let { messageId ->
                CellUpdate.Like(messageId)
            }
        collector.emit(emittable)
    }
}
