/*
 * Maps each upstream value to a nullable composer duration event, emitting exactly one downstream
 * value per upstream value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class ComposerDurationEventCollector(
    private val downstream: FlowCollector<ComposerDurationEvent?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val envelope = value as? ContentValues
        val payload = envelope?.let { e ->
            val durationMs = e.getAsInteger("duration_ms") ?: return@let null
            ComposerDurationEvent(
                durationMs  = durationMs,
                sender      = e.getAsString("sender"),
                // Empty and missing `replies_to_json` both mean
                // "not a reply."
                isRepliedTo = !e.getAsString("replies_to_json").isNullOrEmpty(),
            )
        }
        downstream.emit(payload)
    }
}
