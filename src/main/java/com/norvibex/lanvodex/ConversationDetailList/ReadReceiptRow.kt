package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.contacts.Profile

/**
 * One entry of a message's read-receipt list.
 */
data class ReadReceiptRow(
    val profile: Profile,
    val isRead: Boolean,
    val timestamp: Double,
)
