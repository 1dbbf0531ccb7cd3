/*
 * Supplies a conversation's nullable menu snapshot, either as a stream that takes a ticks flow or
 * as a single read, plus untyped delete and modFlags result streams.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow

interface ConversationDetailMenuRepository {
    fun menuSnapshot(conversationId: String, ticks: Flow<Unit>): Flow<MenuSnapshot?>
    fun deleteResults(): Flow<Any?>
    fun modFlagsResults(): Flow<Any?>

    fun readSnapshot(conversationId: String): MenuSnapshot?
}
