/*
 * Adapts an upstream flow into nullable Unstarred events, emitting one result per upstream value,
 * with null for non-MessageHeader values.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.Unstarred

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnstarredEventFlow(private val upstream: Flow<Any?>): Flow<Unstarred?> {
    override suspend fun collect(collector: FlowCollector<Unstarred?>) {
        // Upstream exceptions propagate out of this collect unchanged.
        upstream.collect(UnstarredEventCollector(collector))
    }

}
