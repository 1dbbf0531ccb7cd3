package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards [Unit] downstream for a "SUCCESS" recall status and null for any other status.
 */
class ControllerConversationDetailRepositoryRecallSuccessTicksMapCollector(
    private val downstream: FlowCollector<Unit?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The comparison is exact and case-sensitive, so "success" or " SUCCESS" map to null, not
        // Unit.
        return downstream.emit(if (value == "SUCCESS") Unit else null)
    }
}
