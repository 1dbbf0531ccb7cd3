/*
 * Defines the two kinds of search result row: a whole-conversation match and a single-message
 * match. Each carries preformatted timestamp text and an avatar ready for display.
 */
package com.norvibex.lanvodex.Search.bulk

sealed interface SearchRow {

    data class Chat(
        val threadId: String,
        val subject: String?,
        val preview: String?,
        val unreadCount: Int,
        val timestampText: String?,
        val avatar: SearchAvatar
    ) : SearchRow

    data class Message(
        val threadId: String,
        val messageId: String,
        val senderName: String,
        val body: String,
        val timestampText: String,
        val avatar: SearchAvatar
    ) : SearchRow
}
