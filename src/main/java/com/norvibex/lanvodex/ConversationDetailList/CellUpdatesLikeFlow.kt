/*
 * Adapts an upstream flow so every collected value passes through CellUpdatesLikeCollector,
 * yielding a nullable Like update each time.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesLikeFlow(private val upstream: Flow<Any?>) : Flow<CellUpdate.Like?> {
    override suspend fun collect(collector: FlowCollector<CellUpdate.Like?>) =
        upstream.collect(CellUpdatesLikeCollector<Any?>(collector))
}
