package com.norvibex.lanvodex.ConversationDetailList

import android.content.Intent

import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgrInterface
import com.norvibex.lanvodex.summarization.SummarizationResult
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface
import com.norvibex.lanvodex.translate.MessageTranslationStatusMgr
import com.norvibex.lanvodex.translate.TranslationResult

import kotlinx.coroutines.flow.Flow

/**
 * Data source for the message-detail feature.
 */
interface MessageDetailRepository {

    // ── event streams ───────────────────────────────────────────────────────────────────────

    /** Requests to start a transcription. */
    fun startTranscriptionRequests(): Flow<Unit>

    /** New-message ordered broadcasts. */
    fun newMessageOrderedEvents(): Flow<Intent>

    /** Storage-permission selections. */
    fun storagePermSelections(): Flow<Any>

    /** Audio UI events. */
    fun audioUiEvents(): Flow<AudioUiEvent>

    /** Requests to start a summarization. */
    fun startSummarizationRequests(): Flow<Unit>

    /** Requests to start a translation. */
    fun startTranslationRequests(): Flow<Unit>

    /** Detail events for [messageId] — see [MessageDetailEvent]. */
    fun detailEvents(messageId: String): Flow<MessageDetailEvent>

    // ── per-message data reads ──────────────────────────────────────────────────────────────

    /** Read/delivered rows for [messageId]. */
    fun readReceipts(messageId: String): Flow<List<ReadReceiptRow>>

    /** Like rows for [messageId]. */
    fun likes(messageId: String): Flow<List<LikeRow>>

    /** Forwarded-to rows for [messageId]. */
    suspend fun forwardedTo(messageId: String): List<ForwardedToRow>?

    // ── AI operations ───────────────────────────────────────────────────────────────────────

    /** Transcribe; returns the [AiOperationResult] stream. */
    fun transcribe(
        messageId: String,
        threadId: String,
        statusMgr: MessageTranscriptionStatusMgrInterface,
    ): Flow<AiOperationResult>

    /** Translate; returns the [TranslationResult] stream. */
    fun translate(
        messageId: String,
        threadId: String,
        statusMgr: MessageTranslationStatusMgr,
    ): Flow<TranslationResult>

    /** Summarize; returns the [SummarizationResult] stream. */
    fun summarize(
        messageId: String,
        threadId: String,
        statusMgr: MessageSummarizationStatusMgrInterface,
    ): Flow<SummarizationResult>
}
