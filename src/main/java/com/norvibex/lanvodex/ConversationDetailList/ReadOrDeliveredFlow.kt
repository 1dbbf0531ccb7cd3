/*
 * Turns an untyped source flow into a flow of ReadOrDelivered events by collecting the source
 * through ReadOrDeliveredCollector each time it is collected.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReadOrDeliveredFlow constructor(private val source: Flow<Any?>): Flow<MessageDetailEvent.ReadOrDelivered?> {
    override suspend fun collect(collector: FlowCollector<MessageDetailEvent.ReadOrDelivered?>) {
        source.collect(ReadOrDeliveredCollector(collector))
    }
}
