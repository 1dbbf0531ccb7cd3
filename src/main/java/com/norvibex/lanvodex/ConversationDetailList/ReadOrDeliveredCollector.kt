/*
 * Wraps a downstream collector and turns each ContentValues value into a ReadOrDelivered event;
 * any other value, including null, is emitted downstream as null.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class ReadOrDeliveredCollector constructor(private val collector: FlowCollector<MessageDetailEvent.ReadOrDelivered?>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val values = value as? ContentValues
        collector.emit(if(null != values) MessageDetailEvent.ReadOrDelivered(values) else null)
    }
}
