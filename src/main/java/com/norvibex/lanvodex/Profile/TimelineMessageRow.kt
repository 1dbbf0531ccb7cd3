package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.MessageControl.MessageHeader

/**
 * A copy() of a row starts with a null header, so it must be set again.
 */
data class TimelineMessageRow(
    val messageId: String,
    val cellType: Int,
    val isHidden: Boolean,
    val timestampText: String,
    val likesCount: Int,
    val isLikedByMe: Boolean,
    val isSystemText: Boolean,
    val isFavorite: Boolean,
    val body: String?,
    val originalMessageId: String?,
    val downloadStatus: Int
) {
    // Kept outside the constructor so it takes no part in equals, hashCode, toString or copy.
    var header: MessageHeader? = null
}
