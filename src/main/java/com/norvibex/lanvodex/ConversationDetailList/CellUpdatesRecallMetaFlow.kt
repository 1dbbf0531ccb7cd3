/*
 * Wraps an untyped upstream flow so that collecting it yields recall-meta updates, mapped lazily
 * on each collection by the wrapping collector.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CellUpdatesRecallMetaFlow(
    private val upstream: Flow<Any?>,
) : Flow<CellUpdate.RecallMeta?> {
    override suspend fun collect(collector: FlowCollector<CellUpdate.RecallMeta?>) {
        upstream.collect(CellUpdatesRecallMetaCollector(collector))
    }
}
