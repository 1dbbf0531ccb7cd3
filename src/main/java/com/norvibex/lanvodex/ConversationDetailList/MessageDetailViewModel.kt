package com.norvibex.lanvodex.ConversationDetailList

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgrInterface
import com.norvibex.lanvodex.summarization.SummarizationResult
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface
import com.norvibex.lanvodex.translate.MessageTranslationStatusMgr
import com.norvibex.lanvodex.translate.TranslationResult
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlin.jvm.JvmOverloads
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Per-message detail viewmodel. Exposes the repository's event streams,
 * the read receipts and likes for one message, its lazily loaded
 * forwarded-to recipients and the results of the AI operations
 * (transcription, summarization, translation) run on it.
 */
class MessageDetailViewModel @JvmOverloads constructor(
    private val messageId: String,
    private val repository: MessageDetailRepository = BrokerMessageDetailRepository(),
) : ViewModel() {

    /**
     * Each stream is obtained once, at construction, and every collector gets that same Flow
     * instance.
     */
    val detailEvents: Flow<MessageDetailEvent> = repository.detailEvents(messageId)
    val audioUiEvents: Flow<AudioUiEvent> = repository.audioUiEvents()
    val startTranscriptionRequests: Flow<Unit> = repository.startTranscriptionRequests()
    val startSummarizationRequests: Flow<Unit> = repository.startSummarizationRequests()
    val startTranslationRequests: Flow<Unit> = repository.startTranslationRequests()
    val newMessageOrderedEvents: Flow<Intent> = repository.newMessageOrderedEvents()
    val storagePermSelections: Flow<Any> = repository.storagePermSelections()

    /**
     * Live read-receipt list for this message, shared while subscribed.
     */
    val readReceipts: StateFlow<List<ReadReceiptRow>> = repository
        .readReceipts(messageId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(0), emptyList())

    /**
     * Live list of likers for this message, shared while subscribed.
     */
    val likes: StateFlow<List<LikeRow>> = repository
        .likes(messageId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(0), emptyList())

    /**
     * Per-message forwarded-to recipient list, loaded on demand via
     * [loadForwardedTo]. `null` until it has been loaded.
     */
    private val _forwardedTo = MutableStateFlow<List<ForwardedToRow>?>(null)
    /**
     * Read-only view of _forwardedTo, so only this class can set the list.
     */
    val forwardedTo: StateFlow<List<ForwardedToRow>?> = _forwardedTo

    /**
     * Held only to tell whether a load is in flight. It is never cancelled here.
     */
    private var forwardedToJob: Job? = null

    // One result event flow per AI operation type.
    internal val _transcriptionResults = VmEventFlow<AiOperationResult>()
    val transcriptionResults: Flow<AiOperationResult> = _transcriptionResults.flow

    internal val _summarizationResults = VmEventFlow<SummarizationResult>()
    val summarizationResults: Flow<SummarizationResult> = _summarizationResults.flow

    internal val _translationResults = VmEventFlow<TranslationResult>()
    val translationResults: Flow<TranslationResult> = _translationResults.flow

    /**
     * Kept so the next translate or summarize call can cancel the previous run. Both jobs end with
     * viewModelScope when the viewmodel is cleared.
     */
    private var translateJob: Job? = null
    private var summarizeJob: Job? = null

    /**
     * Loads the forwarded-to recipient list for this message.
     * Does nothing while a load is in flight or once a non-null list
     * has been loaded; a null result leaves the slot empty so the next
     * call retries.
     */
    fun loadForwardedTo() {
        // Checked first: during a load the value is still null, so without this a second call
        // would start a parallel request.
        if (forwardedToJob?.isActive == true) return
        if (_forwardedTo.value != null) return
        forwardedToJob = viewModelScope.launch {
            val rows = repository.forwardedTo(messageId)
            _forwardedTo.value = rows
        }
    }

    /**
     * Starts transcription of this message and forwards each result
     * into [transcriptionResults].
     */
    fun transcribe(threadId: String, statusMgr: MessageTranscriptionStatusMgrInterface) {
        // Unlike summarize and translate, no earlier job is cancelled. Overlapping calls each keep
        // collecting, so their results interleave in transcriptionResults.
        viewModelScope.launch {
            repository.transcribe(messageId, threadId, statusMgr)
                .collect { result ->
                    _transcriptionResults.tryEmit(result)
                }
        }
    }

    /**
     * Starts summarization of this message, cancelling any summarization
     * still in flight, and forwards each result into [summarizationResults].
     */
    fun summarize(
        threadId: String,
        statusMgr: com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgrInterface,
    ) {
        // Cancelling before relaunching stops the earlier run from forwarding results, so its late
        // results don't mix with those of the new request.
        summarizeJob?.cancel()
        summarizeJob = viewModelScope.launch {
            repository.summarize(messageId, threadId, statusMgr).collect { result ->
                _summarizationResults.tryEmit(result)
            }
        }
    }

    /**
     * Starts translation of this message. Cancels any in-flight
     * translateJob so rapid re-taps don't race, and forwards each
     * result into [translationResults].
     */
    fun translate(
        threadId: String,
        statusMgr: com.norvibex.lanvodex.translate.MessageTranslationStatusMgr,
    ) {
        // Same cancel-then-launch order as summarize. The reference is replaced only after the old
        // job is cancelled.
        translateJob?.cancel()
        translateJob = viewModelScope.launch {
            repository.translate(messageId, threadId, statusMgr).collect { result ->
                _translationResults.tryEmit(result)
            }
        }
    }
}
