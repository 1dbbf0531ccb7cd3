package com.norvibex.lanvodex.Widget

import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Production repository. Calls
 * [ConversationController.getInstance().getOrderedWidgetList] for the widget-backing
 * list and [ConversationController.getInstance().getSortedConversations] for
 * the full selector list, mapping both through [WidgetListRowMapper].
 *
 * Both controller calls run on [io], which defaults to [Dispatchers.IO].
 */
class ControllerWidgetListRepository(
    private val mapper: WidgetListRowMapper = WidgetListRowMapper(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val queryWidgetList: () -> List<Conversation> = {
        ConversationController.getInstance().orderedWidgetList
    },
    private val querySelectorConversations: () -> List<Conversation> = {
        ConversationController.getInstance().getSortedConversations(
            null,
            Utils.getStarredChatThreadId(),
            Utils.getNoteToSelfThreadId()
        )
    }
) : WidgetListRepository {

    // The blocking controller query runs on io, not on the caller's dispatcher.
    override suspend fun widgetRows(): List<WidgetListRow> = withContext(io) {
        val widgetConvs = queryWidgetList()
        // Sized to the list so adding every threadId should not force a rehash.
        val widgetSet = HashSet<String>(widgetConvs.size)
        // A duplicate threadId collapses to one set entry but still produces its own row below.
        widgetConvs.forEach { widgetSet.add(it.threadId) }
        widgetConvs.map { mapper.map(it, widgetSet) }
    }

    override suspend fun selectorRows(): List<WidgetListRow> = withContext(io) {
        // Seed [widgetSet] from the widget list so selector rows carry
        // their current widget-membership flag.
        val widgetConvs = queryWidgetList()
        // The widget list is queried afresh on each call, so membership reflects the list at this
        // moment, not at the last widgetRows call.
        val widgetSet = HashSet<String>(widgetConvs.size)
        widgetConvs.forEach { widgetSet.add(it.threadId) }
        querySelectorConversations().map { mapper.map(it, widgetSet) }
    }
}
