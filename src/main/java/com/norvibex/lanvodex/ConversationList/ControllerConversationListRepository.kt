package com.norvibex.lanvodex.ConversationList

import android.net.Uri
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

/**
 * Production [ConversationListRepository]: the chats held by [ConversationController], newest
 * first, mapped to rows by [ConversationListRowMapper]. The list is queried again on every change
 * tick (see ControllerConversationListRepositoryChangeTicks.kt), off the main thread.
 */
class ControllerConversationListRepository(
    private val mapper: ConversationListRowMapper = ConversationListRowMapper(),
) : ConversationListRepository {

    override fun conversationRows(): Flow<List<ConversationListRow>> =
        conversationRowsMap().flowOn(Dispatchers.IO)

    /** One snapshot of the rows. Timelines are profile feeds, not chats, so they stay out. */
    fun queryRows(): List<ConversationListRow> =
        ConversationController.getInstance()
            .getSortedConversations(null as Array<String>?)
            .filter { !Utils.isTimeline(it.threadId) }
            .map { mapper.map(it, false) }

    companion object {
        internal val logger = RVLog("ControllerConversationListRepository")

        /** Broker messages that change the list, each with whether queued messages are delivered. */
        internal val BROKER_EVENTS: List<Pair<String, Boolean>> = listOf(
            "syncing status" to false,
            "hidden" to false,
            "subject_updated" to false,
            "live_incoming_audio" to false,
            "upgrade_pro" to false,
            "mod_flags_complete" to false,
            "delete_complete" to false,
        )

        /** Content URIs whose changes refresh the list, each with notifyForDescendants. */
        internal val OBSERVED_URIS: List<Pair<Uri, Boolean>> = listOf(
            MessageContentProvider.CONTENT_THREAD_URI to true,
            MessageContentProvider.CONTENT_MESSAGE_URI_GHO to false,
            MessageContentProvider.CONTENT_PROFILE_URI to false,
            MessageContentProvider.CONTENT_TEAMS_URI to false,
        )
    }
}
