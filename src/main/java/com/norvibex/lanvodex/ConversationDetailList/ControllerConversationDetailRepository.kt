package com.norvibex.lanvodex.ConversationDetailList

import android.database.Cursor
import android.os.Bundle
import android.os.Handler

import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.System.LanvodexLocalBroadcastManager
import com.norvibex.lanvodex.Utils.RVLog

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * [ConversationDetailRepository] backed by the app singletons —
 * `ConversationController`, `MessageController`, and the broker keys.
 *
 * [loadConversation] and [loadMorePages] run on the [io] dispatcher;
 * [messageList] runs its snapshot queries on the cursor dispatcher. All
 * collaborators are constructor parameters with app defaults so a unit test can
 * substitute fakes.
 */
class ControllerConversationDetailRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val cursorDispatcher: CoroutineDispatcher = cdlCursorDispatcher(),
    private val keys: ConversationDetailBrokerKeys = ConversationDetailBrokerKeys(),
    private val findConversation: (String) -> Conversation? = { threadId ->
        ConversationController.getInstance().getConversationWithThreadId(threadId)
    },
    private val boundCursor: () -> ConversationDetailCursor? = {
        MessageController.getInstance().conversationDetailCursor
    },
    private val cursorBoundToThread: (String) -> Boolean = { threadId ->
        MessageController.getInstance().isConversationDetailCursorBinded(threadId)
    },
    private val bindCursor: (ConversationDetailCursor, String) -> Unit = { cursor, threadId ->
        MessageController.getInstance().bindConversationDetailCursor(cursor, threadId)
    },
    private val updateLatestPreview: (String) -> Unit = { threadId ->
        ConversationController.getInstance()
            .updateConversationWithLatestPreviewByThreadId(threadId)
    }
) : ConversationDetailRepository {

    override fun uiRefreshTicks(): Flow<Unit> =
        ChangeSignalFlow.localBroadcastTicks(keys.refreshUiAction)

    // Reads "next_msg_d1" only when "next_msg" is 0. A missing extra or -1 gives null, and the
    // intent is always passed along.
    override fun audioUiEvents(): Flow<AudioUiEvent> =
        ChangeSignalFlow.localBroadcastEvents(keys.audioUiAction) { intent ->
            val nextMsg = intent.getIntExtra("next_msg", -1)
            AudioUiEvent(
                if (nextMsg == 0) {
                    intent.getIntExtra("next_msg_d1", -1).takeIf { it != -1 }
                } else null,
                intent
            )
        }

    // The broker payload is discarded. Every message becomes one tick, whatever it carries.
    override fun headsetPermRequests(): Flow<Unit> =
        ChangeSignalFlow.brokerMessages(keys.requestAudioHeadsetPerm, null, false)
            .map { Unit }

    // Payloads that are not duration ContentValues are dropped instead of failing the flow.
    override fun composerDurationEvents(threadId: String): Flow<ComposerDurationEvent> =
        ComposerDurationEventFlow(threadMessages(keys.duration, threadId))
            .filterNotNull()

    override suspend fun loadConversation(
        threadId: String,
        numPages: Int
    ): Conversation? = withContext(io) {
        // Returns null and binds nothing when no conversation matches or the requery throws.
        findConversation(threadId)?.also { conversation ->
            try {
                val cursor = conversation.requeryConversationMessages(numPages, true)
                bindCursor(cursor, threadId)
            } catch (e: Exception) {
                // Requery failures give null, not a conversation with no bound cursor.
                return@withContext null
            }
        }
    }

    // Any of the four sources triggers a snapshot query on cursorDispatcher. Null snapshots are
    // filtered out, so nothing is emitted while no cursor is bound to this thread.
    override fun messageList(
        threadId: String,
        refresh: Flow<Unit>
    ): Flow<MessageListSnapshot> = ChangeSignalFlow.resilientTickedQuery(
        merge(
            ChangeSignalFlow.localBroadcastTicks(keys.updateConvUiAction),
            ChangeSignalFlow.changeTicks(
                listOf(
                    BrokerEvent(keys.cdlCursorUpdated, false) { threadId == it },
                    BrokerEvent(keys.hidden, true, threadId) {
                        // Updates the latest preview as a side effect. Returning true lets every
                        // hidden event for this thread tick the list.
                        updateLatestPreview(threadId)
                        true
                    }
                )
            ),
            recallSuccessTicks(),
            refresh
        ),
        logger,
        LIST_REFRESH_DELAY_MILLIS,
        cursorDispatcher
    ) { snapshotOrNull(threadId) }.filterNotNull()

    override suspend fun loadMorePages(threadId: String, pages: Int): Cursor? =
        withContext(io) {
            // Brief pause before requerying the next pages.
            delay(MORE_PAGES_DELAY_MILLIS)
            // Returns null when no conversation matches. Unlike loadConversation, the requeried
            // cursor is not bound to the thread here.
            findConversation(threadId)?.requeryConversationMessages(pages, true, true)
                ?.cloneCursor()
        }

    /**
     * Ticks after each recall state change, once [RECALL_SETTLE_MILLIS] has
     * passed, so [messageList] requeries on the same cursor queue.
     */
    private fun recallSuccessTicks(): Flow<Unit> =
        ChangeSignalFlow.brokerMessages(keys.recallStateChanged, null, false)
            .filterNotNull()
            .map { message ->
                val bundle = message as? Bundle
                // A non-Bundle payload, an empty bundle or a missing RECALL_STATE_KEY produces no
                // tick.
                if (bundle == null || bundle.isEmpty) return@map null
                bundle.getString(RECALL_STATE_KEY)
            }
            .filterNotNull()
            // Settle delay before requerying.
            .onEach { delay(RECALL_SETTLE_MILLIS) }
            .map { Unit }
            .filterNotNull()

    /** Snapshot of the cursor bound to [threadId], or null when none is bound. */
    private fun snapshotOrNull(threadId: String): MessageListSnapshot? {
        // Checked first so that a cursor bound to another thread is never snapshotted.
        if (!cursorBoundToThread(threadId)) return null
        val headCursor = boundCursor() ?: return null
        // Pending inserts are committed before cloning so that the snapshot includes them.
        headCursor.commitPendingInsertMessages()
        val cursor = headCursor.cloneCursor() ?: return null
        // Fixed column positions of the conversation detail cursor.
        val last = if (cursor.moveToLast()) {
            // On an empty cursor moveToLast fails, so last is null while the snapshot is still
            // returned. On success the clone is left positioned on the last row.
            LastMessageMeta(
                cursor.getString(1),
                cursor.getString(16),
                cursor.getString(4)
            )
        } else null
        return MessageListSnapshot(cursor, last)
    }

    /** Registers a broker listener for [key] scoped to [threadId]. */
    private fun threadMessages(key: String, threadId: String): Flow<Any?> =
        ChangeSignalFlow.brokerMessages(key, threadId, true)

    /** Merged per-datum cell-update stream for one conversation. */
    override fun cellUpdates(threadId: String): Flow<CellUpdate> {
        // Each source maps unexpected payload types to null, and the final filterNotNull drops
        // them. The recall stream is not scoped to threadId, so every conversation receives all
        // recall state changes.
        return merge(
            CellUpdatesDownloadFlow(threadMessages(keys.download, threadId)),
            CellUpdatesReadOrDeliveredFlow(threadMessages(keys.readOrDelivered, threadId)),
            CellUpdatesLikeFlow(threadMessages(keys.like, threadId)),
            CellUpdatesConsumedFlow(threadMessages(keys.consume, threadId)),
            CellUpdatesDurationFlow(threadMessages(keys.duration, threadId)),
            CellUpdatesPostResultFlow(threadMessages(keys.postResult, threadId)),
            CellUpdatesTranscriptionFlow(threadMessages(keys.transcription, threadId)),
            CellUpdatesRecallMetaFlow(ChangeSignalFlow.brokerMessages(keys.recallStateChanged, null, false))
        ).filterNotNull()
    }

    companion object {
        private val logger = RVLog("ConversationDetailRepository")
        /** Delay before the message list requeries. */
        const val LIST_REFRESH_DELAY_MILLIS = 300L
        /** Delay before loading more pages. */
        const val MORE_PAGES_DELAY_MILLIS = 100L
        /** Delay after a recall state change before the list requeries. */
        const val RECALL_SETTLE_MILLIS = 500L
        /** Key read from recall state change payloads. */
        private const val RECALL_STATE_KEY = "recall_state"

        /**
         * Dispatcher on the local broadcast manager's looper, used for the
         * message list's cursor queries.
         */
        @JvmStatic
        fun cdlCursorDispatcher(): CoroutineDispatcher = Handler(
            LanvodexLocalBroadcastManager.getInstance(LanvodexApplication.getContext()).looper
        ).asCoroutineDispatcher("cdl-cursor")
    }
}
