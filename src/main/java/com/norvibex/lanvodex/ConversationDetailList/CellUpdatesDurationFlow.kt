/*
 * Adapts an upstream flow so each collection passes values through CellUpdatesDurationCollector,
 * producing one nullable Duration update per upstream value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesDurationFlow(private val upstream: Flow<Any?>) : Flow<CellUpdate.Duration?> {
    override suspend fun collect(collector: FlowCollector<CellUpdate.Duration?>) =
        upstream.collect(CellUpdatesDurationCollector<Any?>(collector))
}
