/*
 * Adapts the conversation controller, session manager and broker signals into the add-member list
 * repository. Member-edit results and connectivity text are exposed as flows built from broker
 * signals, while adding members calls a plain function. Each external dependency arrives through a
 * constructor lambda whose default reaches a singleton, so callers can substitute them.
 */
package com.norvibex.lanvodex.contacts

import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.ConversationList.NewGroupChatMember
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Add-member list data backed by the conversation controller and broker signals.
 */
class ControllerAddMemberListRepository(
    private val readConnectivityText: () -> String =
        { SessionManager.getInstance().connectivityText },
    private val addMembersToChat: (String, List<NewGroupChatMember>) -> Unit =
        { threadId, members ->
            ConversationController.getInstance().addMembersToChat(threadId, members, false, null)
        },
) : AddMemberListRepository {

    // Each "member_edit_complete" broker message becomes one MemberEditResult; the signal is
    // requested with deliverQueued set to true.
    override fun memberEditResults(): Flow<MemberEditResult> =
        ChangeSignalFlow.brokerMessages("member_edit_complete", deliverQueued = true)
            .map { MemberEditResult.fromBrokerMessage(it) }

    // Re-reads the connectivity text whenever either connectivity event fires.
    override fun connectivityText(): Flow<String> =
        ChangeSignalFlow.changeTicks(
            listOf(
                BrokerEvent("connectivity", true),
                BrokerEvent("network connectivity", true),
            ),
        ).map { readConnectivityText() }

    // With the default constructor argument, this forwards to
    // ConversationController.addMembersToChat with the fixed trailing arguments false and null.
    override fun addMembers(threadId: String, members: List<NewGroupChatMember>) {
        addMembersToChat(threadId, members)
    }
}
