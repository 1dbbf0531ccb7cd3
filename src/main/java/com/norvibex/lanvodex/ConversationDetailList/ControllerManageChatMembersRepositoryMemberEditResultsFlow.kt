/*
 * Acts as a cold adapter: each collect subscribes to the source anew and turns every element into
 * one MemberEditResult, in order.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.contacts.MemberEditResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps "member_edit_complete" broker messages to [MemberEditResult]s.
 **/
class ControllerManageChatMembersRepositoryMemberEditResultsFlow(private val source: Flow<Any?>) :
    Flow<MemberEditResult> {
    override suspend fun collect(collector: FlowCollector<MemberEditResult>) {
        // Errors from the source or from the conversion reach the caller of collect.
        source.collect(ControllerManageChatMembersRepositoryMemberEditResultsCollector(collector))
    }
}
