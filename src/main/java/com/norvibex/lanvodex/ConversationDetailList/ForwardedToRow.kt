package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.contacts.BasicProfile

/**
 * A conversation row with whether it is a single chat and its participants.
 */
data class ForwardedToRow(
    val conv: Conversation,
    val isSingleChat: Boolean,
    val participants: List<BasicProfile>,
)
