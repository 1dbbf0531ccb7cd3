/*
 * Builds the toggle state of a conversation detail menu and relays completion events. readSnapshot
 * turns a conversation and its tag JSON into a MenuSnapshot, and menuSnapshot reruns that read
 * whenever the thread URI changes or the caller's refresh flow emits. The two result flows forward
 * broker messages by topic name.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge
import org.json.JSONObject

/**
 * Both lookups and the dispatcher are constructor parameters, so passing replacements bypasses
 * ConversationController entirely.
 */
class ControllerConversationDetailMenuRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val findConversation: (String) -> Conversation? = { tid ->
        ConversationController.getInstance().getConversationWithThreadId(tid)
    },
    private val readTags: (String) -> JSONObject = { tid ->
        ConversationController.getInstance().getConversationTagsWithThreadId(tid)
    },
) : ConversationDetailMenuRepository {

    override fun readSnapshot(threadId: String): MenuSnapshot? {
        // An unknown thread yields null before any tags are read, rather than an error.
        val conversation = findConversation(threadId) ?: return null
        val tags = readTags(threadId)
        // Only key presence counts, so a tag like "ignored" mapped to false still sets the flag.
        return MenuSnapshot(
            ignored = tags.has("ignored"),
            extremeNotif = tags.has("xnotif"),
            silentNotif = tags.has("silent"),
            mentionsNotif = tags.has("mentions"),
            interrupt = conversation.hasInterruptTag(),
            priority = conversation.isPriority(),
            adminControl = conversation.isAdminControl(),
        )
    }

    override fun menuSnapshot(threadId: String, refresh: Flow<Unit>): Flow<MenuSnapshot?> {
        // Re-query on thread table changes or an explicit refresh.
        val ticks = merge(
            ChangeSignalFlow.changeTicks(
                observedUris = listOf(ObservedUri(MessageContentProvider.CONTENT_THREAD_URI, true)),
            ),
            refresh,
        )
        // Each tick reruns readSnapshot on io, with failures going to the shared companion logger.
        return ChangeSignalFlow.resilientTickedQuery(
            ticks = ticks,
            logger = logger,
            io = io,
        ) { readSnapshot(threadId) }
    }

    // Not tied to a thread, so subscribers receive every mod_flags_complete message.
    override fun modFlagsResults(): Flow<Any?> =
        ChangeSignalFlow.brokerMessages("mod_flags_complete", deliverQueued = true)

    // Like modFlagsResults, this stream is unfiltered by thread.
    override fun deleteResults(): Flow<Any?> =
        ChangeSignalFlow.brokerMessages("delete_complete", deliverQueued = true)

    companion object {
        // A single logger is shared by all repository instances.
        private val logger = RVLog("ConversationDetailMenuRepository")
    }
}
