package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps upstream Bundles to their `recall_state` value; any other
 * value maps to null.
 */
class RecallSuccessTickFlow(
    private val upstream: Flow<Any?>,
) : Flow<String?> {
    /**
     * Collects upstream again on every call, emitting one String or null per value.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(RecallSuccessTickCollector(collector))
    }
}
