package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.contacts.Profile

/**
 * One liker row: the profile and the timestamp of the like.
 */
data class LikeRow(
    val profile: Profile,
    val timestamp: Double,
)
