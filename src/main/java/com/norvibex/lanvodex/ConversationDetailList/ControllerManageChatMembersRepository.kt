/*
 * Provides chat-member data by running lookups and removals through two injectable functions that
 * default to the ConversationController singleton, so tests can swap them out. members() merges
 * thread and profile content-change ticks with the caller's refresh flow. On each tick it repeats
 * the lookup through resilientTickedQuery on the io dispatcher. memberEditResults() wraps the
 * "member_edit_complete" broker stream in a mapping flow, and removeMember() passes its arguments
 * to the injected remover.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.contacts.MemberEditResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/**
 * [ManageChatMembersRepository] backed by [ConversationController]. Member
 * snapshots are re-queried on thread/profile content changes and on [members]'
 * refresh signal.
 **/
class ControllerManageChatMembersRepository internal constructor(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val findConversation: (threadId: String) -> Conversation? = { threadId ->
        ConversationController.getInstance().getConversationWithThreadId(
            threadId
        )
    },
    private val removeMemberFromChat: (threadId: String, userId: String, verified: Boolean) -> Unit = { threadId, userId, verified ->
        ConversationController.getInstance().removeMemberFromChat(
            threadId,
            userId,
            verified
        )
    },
) : ManageChatMembersRepository {

    // A tick from either the content observers or the caller's refresh flow starts a new lookup,
    // so a refresh that emits Unit re-queries even when no content changed.
    override fun members(threadId: String, refresh: Flow<Unit>): Flow<MembersSnapshot?> =
        ChangeSignalFlow.resilientTickedQuery(
            ticks = merge(
                ChangeSignalFlow.changeTicks(
                    observedUris = listOf(
                        ObservedUri(MessageContentProvider.CONTENT_THREAD_URI, true),
                        ObservedUri(MessageContentProvider.CONTENT_PROFILE_URI),
                    ),
                ),
                refresh,
            ),
            logger = logger,
            io = io,
        ) {
            // An unknown threadId gives a null snapshot rather than an error. Downstream must
            // treat null as "conversation not found".
            findConversation(threadId)?.let { conv -> snapshotOf(conv) }
        }

    // Subscribes with deliverQueued = true. Each broker message becomes one result, in order.
    override fun memberEditResults(): Flow<MemberEditResult> =
        ControllerManageChatMembersRepositoryMemberEditResultsFlow(
            ChangeSignalFlow.brokerMessages("member_edit_complete", deliverQueued = true)
        )

    override fun removeMember(threadId: String, userId: String, verified: Boolean) {
        // The remover runs on the caller's thread because this method does not switch to io and
        // returns nothing.
        removeMemberFromChat(threadId, userId, verified)
    }

    // snapshotOf takes count from participantsCount rather than from the copied list's size, so
    // the two can differ.
    companion object {
        /**
         * One logger is shared by every instance and is only passed into resilientTickedQuery.
         */
        private val logger = RVLog("ManageChatMembersRepository")

        /**
         * Detached snapshot — the participant and team lists are copied out
         * of the conversation.
         */
        internal fun snapshotOf(conv: Conversation): MembersSnapshot = MembersSnapshot(
            participants = conv.participants.orEmpty().toList(),
            teams = conv.teams.orEmpty().toList(),
            count = conv.participantsCount,
        )
    }
}
