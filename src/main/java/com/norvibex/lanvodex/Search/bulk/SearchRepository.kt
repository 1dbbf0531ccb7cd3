/*
 * Chat lookup is synchronous, while paged message search suspends and returns a sealed result.
 */
package com.norvibex.lanvodex.Search.bulk

interface SearchRepository {
    fun searchConversations(query: String): List<SearchRow.Chat>

    suspend fun searchMessages(query: String, page: Int): SearchMessagesResult

    fun hasNetwork(): Boolean
}
