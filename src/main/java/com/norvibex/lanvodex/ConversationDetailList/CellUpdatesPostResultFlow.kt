/*
 * Adapts an upstream flow so each collection routes values through CellUpdatesPostResultCollector,
 * giving one nullable PostResult per upstream value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesPostResultFlow(private val upstream: Flow<Any?>) : Flow<CellUpdate.PostResult?> {
    override suspend fun collect(collector: FlowCollector<CellUpdate.PostResult?>) =
        upstream.collect(CellUpdatesPostResultCollector<Any?>(collector))
}
