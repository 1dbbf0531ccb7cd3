/*
 * Wraps an upstream flow so that each collection routes every value through
 * CellUpdatesConsumedCollector, yielding one nullable Consumed update per upstream value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesConsumedFlow(private val upstream: Flow<Any?>) : Flow<CellUpdate.Consumed?> {
    override suspend fun collect(collector: FlowCollector<CellUpdate.Consumed?>) =
        upstream.collect(CellUpdatesConsumedCollector<Any?>(collector))
}
