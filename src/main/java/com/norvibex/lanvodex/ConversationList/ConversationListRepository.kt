package com.norvibex.lanvodex.ConversationList

import kotlinx.coroutines.flow.Flow

/**
 * Source of the conversation list rows.
 */
interface ConversationListRepository {

    /**
     * Observe the conversation list. Emits a fresh
     * `List<ConversationListRow>` whenever the list may have changed.
     */
    fun conversationRows(): Flow<List<ConversationListRow>>
}
