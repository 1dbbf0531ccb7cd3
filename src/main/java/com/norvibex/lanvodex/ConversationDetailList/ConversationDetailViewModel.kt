package com.norvibex.lanvodex.ConversationDetailList

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * View model for a conversation's detail list. Owns:
 *
 * 1. The loaded conversation and a paginated message list driven by
 *    [ConversationDetailRepository.messageList].
 * 2. The pagination page count.
 * 3. An explicit refresh signal that the repository turns into
 *    `messageList` re-emissions.
 * 4. Event flows passed through from the repository.
 */
class ConversationDetailViewModel @JvmOverloads constructor(
    private val threadId: String,
    private val repository: ConversationDetailRepository =
        ControllerConversationDetailRepository(),
) : ViewModel() {

    // Refresh ticks are signals, not state; only the latest one is buffered.
    private val refreshTicks = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private val _conversation = MutableStateFlow<Conversation?>(null)
    /** Null until [load] has loaded the conversation. */
    val conversation: StateFlow<Conversation?> = _conversation

    private val _loaded = VmEventFlow<LoadResult>()
    val loaded: Flow<LoadResult> = _loaded.flow

    /**
     * Paginated message list. Holds the latest [MessageListSnapshot]
     * emitted by the repository; null until the first one arrives.
     */
    private val _messageList = MutableStateFlow<MessageListSnapshot?>(null)
    val messageList: StateFlow<MessageListSnapshot?> = _messageList

    private val _pageResults = VmEventFlow<PageResult>()
    val pageResults: Flow<PageResult> = _pageResults.flow

    /**
     * Stays 1 until load sets it, so a reload before load requests one page.
     */
    private var pages = 1

    // In-flight loadMore job; [cancelLoadMore] cancels it.
    private var loadMoreJob: Job? = null

    // Event flows passed through from the repository.
    val cellUpdates: Flow<CellUpdate> = repository.cellUpdates(threadId)
    val audioUiEvents: Flow<AudioUiEvent> = repository.audioUiEvents()
    val composerDurationEvents: Flow<ComposerDurationEvent> =
        repository.composerDurationEvents(threadId)
    val headsetPermRequests: Flow<Unit> = repository.headsetPermRequests()

    init {
        // Mirror the repository's message list snapshots.
        viewModelScope.launch {
            repository.messageList(threadId, refreshTicks)
                .collect { _messageList.value = it }
        }
        // Skip the first tick; reload on every later UI refresh tick.
        viewModelScope.launch {
            repository.uiRefreshTicks()
                .drop(1)
                .collect { reload() }
        }
    }

    /** Number of pages currently requested. */
    fun pageCount(): Int = pages

    /**
     * Loads the conversation with [initialPageCount] pages unless it is
     * already loaded. Either way emits a [LoadResult] and a refresh tick.
     */
    fun load(initialPageCount: Int) {
        viewModelScope.launch {
            val cached = _conversation.value
            // Once loaded, initialPageCount is ignored and pages keeps its current value, so a
            // repeat load does not shrink pagination.
            if (cached != null) {
                _loaded.tryEmit(LoadResult(cached))
                refreshTicks.tryEmit(Unit)
                return@launch
            }
            pages = initialPageCount
            val conv = repository.loadConversation(threadId, initialPageCount)
            // The conversation is stored before the result and tick go out, so collectors reacting
            // to either can already read it.
            _conversation.value = conv
            _loaded.tryEmit(LoadResult(conv))
            refreshTicks.tryEmit(Unit)
        }
    }

    /**
     * Re-loads the conversation with [pages] pages, then emits a refresh tick.
     */
    @JvmOverloads
    fun reload(pages: Int = this.pages) {
        viewModelScope.launch {
            // The tick follows only after this load completes, so the repository's re-emission
            // reflects the reloaded data.
            repository.loadConversation(threadId, pages)
            refreshTicks.tryEmit(Unit)
        }
    }

    /** Requests a refresh of the message list. */
    fun refresh() {
        // With one buffer slot and DROP_OLDEST, tryEmit never fails; rapid refreshes collapse into
        // a single pending tick.
        refreshTicks.tryEmit(Unit)
    }

    /**
     * Adds one page and loads it. Returns the new page count and emits the
     * resulting [PageResult].
     */
    fun loadMore(): Int {
        pages += 1
        // Captured so the launched job reports the page count it asked for, even if later loadMore
        // calls raise pages before this one finishes.
        val pageRequest = pages
        loadMoreJob = viewModelScope.launch {
            val cursor = repository.loadMorePages(threadId, pageRequest)
            _pageResults.tryEmit(PageResult(cursor, pageRequest))
        }
        return pageRequest
    }

    /**
     * Cancels the in-flight loadMore job. Returns true when there was an
     * active job to cancel.
     */
    fun cancelLoadMore(): Boolean {
        val job = loadMoreJob ?: return false
        loadMoreJob = null
        // The reference is cleared before the isActive check, so a job that already finished
        // reports false here and is never looked at again.
        if (!job.isActive) return false
        job.cancel()
        return true
    }
}
