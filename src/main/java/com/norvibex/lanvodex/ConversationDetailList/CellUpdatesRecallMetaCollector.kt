/*
 * Converts each upstream value into a nullable recall-meta update and forwards it, one downstream
 * emission per upstream value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.os.Bundle
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesRecallMetaCollector(
    private val downstream: FlowCollector<CellUpdate.RecallMeta?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val bundle = value as? Bundle
        val payload = bundle?.let {
            // A missing `message_id` or a non-Bundle value both emit null, while `recall_state`
            // alone may be null.
            val messageId = it.getString("message_id") ?: return@let null
            CellUpdate.RecallMeta(
                messageId   = messageId,
                state       = it.getString("recall_state"),
            )
        }
        downstream.emit(payload)
    }
}
