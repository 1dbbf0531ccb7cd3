/*
 * Pairs a user id with whether that member is a team.
 */
package com.norvibex.lanvodex.ConversationList

data class NewGroupChatMember(
    val userId: String,
    val isTeam: Boolean,
)
