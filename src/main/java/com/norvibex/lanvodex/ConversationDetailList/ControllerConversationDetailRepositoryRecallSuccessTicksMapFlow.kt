package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps recall statuses to ticks: [Unit] for "SUCCESS", null for any other status.
 */
class ControllerConversationDetailRepositoryRecallSuccessTicksMapFlow(private val source: Flow<String>) :
    Flow<Unit?> {
    /**
     * Each collection re-collects source. Every status yields exactly one downstream value, so
     * emissions stay one-to-one with statuses.
     */
    override suspend fun collect(collector: FlowCollector<Unit?>) {
        source.collect(ControllerConversationDetailRepositoryRecallSuccessTicksMapCollector(collector))
    }
}
