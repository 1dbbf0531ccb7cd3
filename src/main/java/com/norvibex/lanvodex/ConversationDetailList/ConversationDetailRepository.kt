/*
 * Declares the data source for the conversation detail screen: suspend loads keyed by thread id
 * and page count, plus event streams. messageList takes a caller-supplied refresh flow, the same
 * shape as menuSnapshot in the menu view model.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.database.Cursor
import com.norvibex.lanvodex.ConversationList.Conversation
import kotlinx.coroutines.flow.Flow

interface ConversationDetailRepository {
    suspend fun loadConversation(threadId: String, pageNumber: Int): Conversation?
    suspend fun loadMorePages(threadId: String, currentPages: Int): Cursor?
    fun cellUpdates(threadId: String): Flow<CellUpdate>
    fun audioUiEvents(): Flow<AudioUiEvent>
    fun messageList(threadId: String, refresh: Flow<Unit>): Flow<MessageListSnapshot>
    fun composerDurationEvents(threadId: String): Flow<ComposerDurationEvent>
    fun uiRefreshTicks(): Flow<Unit>
    fun headsetPermRequests(): Flow<Unit>
}
