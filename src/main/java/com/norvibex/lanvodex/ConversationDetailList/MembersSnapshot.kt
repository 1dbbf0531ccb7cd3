package com.norvibex.lanvodex.ConversationDetailList

/** The group's members: participants and teams. */
data class MembersSnapshot(
    val participants: List<String>,
    val teams: List<String>,
    val count: Int,
)
