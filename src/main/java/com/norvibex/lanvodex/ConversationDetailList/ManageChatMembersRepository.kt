package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.contacts.MemberEditResult
import kotlinx.coroutines.flow.Flow

// ── Repository port ──────────────────────────────────────────────────────────

/**
 * Data-layer port for the Manage Chat Members screen.
 */
interface ManageChatMembersRepository {
    /**
     * Member snapshots for [threadId], reloaded whenever [refresh] emits.
     */
    fun members(threadId: String, refresh: Flow<Unit>): Flow<MembersSnapshot?>

    /** Remove [memberId] from [threadId]. */
    fun removeMember(threadId: String, memberId: String, optimistic: Boolean)

    /** Stream of member edit results. */
    fun memberEditResults(): Flow<MemberEditResult>
}
