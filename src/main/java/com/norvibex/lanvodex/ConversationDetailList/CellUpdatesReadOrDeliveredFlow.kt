/*
 * Adapts an upstream flow so each collection sends values through
 * CellUpdatesReadOrDeliveredCollector, producing one nullable ReadOrDelivered update per upstream
 * value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesReadOrDeliveredFlow(private val upstream: Flow<Any?>) : Flow<CellUpdate.ReadOrDelivered?> {
    override suspend fun collect(collector: FlowCollector<CellUpdate.ReadOrDelivered?>) =
        upstream.collect(CellUpdatesReadOrDeliveredCollector<Any?>(collector))
}
