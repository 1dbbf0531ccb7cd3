/*
 * Source for adding members to a thread. It also streams connectivity text and the results of
 * member edits.
 */
package com.norvibex.lanvodex.contacts

import com.norvibex.lanvodex.ConversationList.NewGroupChatMember
import kotlinx.coroutines.flow.Flow

interface AddMemberListRepository {
    fun addMembers(threadId: String, newMembers: List<NewGroupChatMember>)
    fun connectivityText(): Flow<String?>
    fun memberEditResults(): Flow<MemberEditResult>
}
