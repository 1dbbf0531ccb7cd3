package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.Revox
import com.norvibex.lanvodex.MessageControl.MessageHeader

import kotlinx.coroutines.flow.FlowCollector

class RevoxEventCollector(private val downstream: FlowCollector<Revox?>):
    FlowCollector<Any?> {

    // Values that are not a MessageHeader are passed on as null.
    override suspend fun emit(value: Any?) {
        val evt = (value as? MessageHeader)?.let { Revox(it) }
        // One emission per upstream value, null included, so downstream sees as many items as
        // upstream.
        downstream.emit(evt)
    }

}
