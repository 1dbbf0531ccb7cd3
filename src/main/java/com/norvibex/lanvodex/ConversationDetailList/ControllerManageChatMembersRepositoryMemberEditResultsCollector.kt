package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.contacts.MemberEditResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts each broker message to a [MemberEditResult] and forwards it downstream.
 **/
class ControllerManageChatMembersRepositoryMemberEditResultsCollector(
    private val downstream: FlowCollector<MemberEditResult>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Null or unexpected messages go straight to fromBrokerMessage, since this collector does
        // no filtering.
        return downstream.emit(MemberEditResult.fromBrokerMessage(value))
    }
}
