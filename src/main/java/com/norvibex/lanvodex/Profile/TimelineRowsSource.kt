/*
 * Builds a flow of timeline rows for one thread, re-running a query when thread-scoped broker
 * events or the conversation-UI broadcast tick. The injected queryRows function does the work, and
 * productionQueryRows supplies one that requeries the conversation and maps the shared detail
 * cursor into rows. A shared shouldFetch flag is passed as true until a query reports that its
 * requery ran; queries after that pass false.
 */
package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.Utils.RVLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/**
 * Reactive timeline rows for a thread id.
 *
 * Re-queries on broker events (post_result, hidden, like) for the thread and on the
 * conversation UI update broadcast.
 */
class TimelineRowsSource(
    private val io: CoroutineDispatcher,
    private val queryRows: (threadId: String, shouldFetch: Boolean) -> TimelineQueryResult
) {
    // Stays true until a query has actually run a requery, so the fetch is only requested once.
    private val shouldFetch = AtomicBoolean(true)

    fun rows(threadId: String): Flow<List<TimelineMessageRow>> {
        val changeTicks = ChangeSignalFlow.changeTicks(
            listOf(
                BrokerEvent("post_result", false, threadId),
                BrokerEvent("hidden", false, threadId),
                BrokerEvent("like", false, threadId)
            )
        )
        val broadcastTicks = ChangeSignalFlow.localBroadcastTicks("com.norvibex.lanvodex.intent.action.UPDATE_CONVUI")
        return ChangeSignalFlow.resilientTickedQuery(
            ticks = merge(changeTicks, broadcastTicks),
            logger = logger,
            io = io
        ) {
            // Read once so the same value is passed to the query and tested afterwards. If no
            // conversation matched, requeryRan is false, so the next tick asks to fetch again.
            val doFetch = shouldFetch.get()
            val result = queryRows(threadId, doFetch)
            if (doFetch && result.requeryRan) shouldFetch.set(false)
            result.rows
        }
    }

    companion object {
        private val logger = RVLog("TimelineRowsSource")

        /**
         * Requeries ten messages in descending order when the conversation exists, then reads a
         * clone of the shared detail cursor, so use closes only the clone. A null cursor or clone
         * throws.
         */
        internal fun productionQueryRows(
            mapper: TimelineMessageRowMapper
        ): (String, Boolean) -> TimelineQueryResult = { threadId, shouldFetch ->
            val conversation = ConversationController.getInstance().getConversationWithThreadId(threadId)
            conversation?.requeryConversationMessages(10, true, shouldFetch, "desc")
            val cursor = MessageController.getInstance().conversationDetailCursor
                ?: error("ConversationDetailCursor is null")
            val clone = cursor.cloneCursor() ?: error("ConversationDetailCursor clone is null")
            clone.use { c ->
                val list = buildList {
                    // An empty cursor yields an empty list.
                    if (c.moveToFirst()) {
                        do {
                            add(mapper.map(c))
                        } while (c.moveToNext())
                    }
                }
                // requeryRan is false when the thread id matched no conversation, so shouldFetch
                // stays set.
                TimelineQueryResult(rows = list, requeryRan = conversation != null)
            }
        }
    }
}
