package com.norvibex.lanvodex.ConversationList

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Conversation rows, re-queried via [ControllerConversationListRepository.queryRows]
 * on every change tick.
 */
fun ControllerConversationListRepository.conversationRowsMap(): Flow<List<ConversationListRow>> =
    callbackFlow<Unit> {
        // Suspends in awaitClose until collection stops; each retry re-collects this block, so all
        // observers are registered again.
        observeChangeTicks()
    }.conversationRowsMap(this)

/**
 * Decorator chain for the change ticks:
 * 1. Emits one tick on start.
 * 2. Maps each tick to a snapshot via [ControllerConversationListRepository.queryRows].
 * 3. Retries with exponential backoff and error logging on failure.
 */
internal fun Flow<Unit>.conversationRowsMap(
    repository: ControllerConversationListRepository
): Flow<List<ConversationListRow>> =
    this.onStart { emit(Unit) }
        .map { repository.queryRows() }
        .conversationRowsRetry()
