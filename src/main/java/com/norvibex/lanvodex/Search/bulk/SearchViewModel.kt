/*
 * Runs a two-part search, conversations plus paged messages, on a background dispatcher and
 * publishes each stage as an immutable SearchState through a StateFlow. Every performSearch call
 * cancels the previous job before launching a new one, so a newer query supersedes an older one.
 * Conversations are fetched only for page 1. Network availability is then checked before messages
 * are requested, and the repository's result type decides whether messages are appended, kept or
 * cleared. resetSearch and onCleared both cancel the running job.
 */
package com.norvibex.lanvodex.Search.bulk

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * UI-ready search view model that exposes state via [StateFlow].
 */
class SearchViewModel(
    private val repository: SearchRepository = NetworkSearchRepository(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val reportFailure: (Exception) -> Unit = { error ->
        Utils.handleException(logger, error)
    },
) : ViewModel() {

    companion object {
        /**
         * Debounce wait applied only to page-1 searches that also clear results.
         */
        private const val DEBOUNCE_MS = 500L
        private val logger = RVLog(SearchViewModel::class.java.simpleName)

        @StringRes
        private val INITIAL_TEXT = R.string.bulk_search_initial_text_state
    }

    // The one in-flight search coroutine, replaced on each performSearch and cancelled by
    // resetSearch and onCleared.
    private var searchJob: Job? = null

    // Messages and chats load independently, so each has its own loading flag, while page and
    // morePages drive pagination of messages only.
    data class SearchState(
        val messages: List<SearchRow.Message> = emptyList(),
        val messagesLoading: Boolean = false,
        val messagesError: Throwable? = null,
        val chats: List<SearchRow.Chat> = emptyList(),
        val conversationLoading: Boolean = false,
        val query: String = "",
        val page: Int = 1,
        val morePages: Boolean = true,
        val contentState: ContentState = ContentState.Message(INITIAL_TEXT),
    )

    // Decides what the main content area shows; Message carries a string resource id rather than
    // text.
    sealed interface ContentState {
        data object Loading : ContentState
        data object LoadingMore : ContentState
        data object Results : ContentState
        data class Message(@StringRes val textRes: Int) : ContentState
    }

    private val _state = MutableStateFlow(SearchState())
    // Read-only view of _state for the UI; all writes go through update or value on _state.
    val state: StateFlow<SearchState> = _state

    fun performSearch(query: String, page: Int, clearResults: Boolean) {
        // Cancelling first keeps an older search from appending its pages after a newer query has
        // started.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(ioDispatcher) {
            if (page == 1 && clearResults) {
                // Typing three characters within 500 ms makes each call cancel the previous one
                // during this delay, so only the last query reaches the repository.
                delay(DEBOUNCE_MS)
            }

            // page=1 with clearResults=true gives false and shows Loading; page=3, or page=1
            // without clearing, gives true and shows LoadingMore over existing results.
            val loadMore = page > 1 || !clearResults

            // conversationLoading is set only on page 1 because conversations are not paged.
            _state.update { current ->
                current.copy(
                    messagesLoading = true,
                    conversationLoading = page == 1,
                    messages = if (clearResults) emptyList() else current.messages,
                    chats = if (clearResults) emptyList() else current.chats,
                    messagesError = null,
                    page = page,
                    query = query,
                    contentState = if (loadMore) ContentState.LoadingMore else ContentState.Loading,
                )
            }

            if (page == 1) {
                try {
                    val chats = repository.searchConversations(query)
                    _state.update { current -> current.copy(chats = chats, conversationLoading = false) }
                } catch (error: Exception) {
                    // A conversation failure is reported, but the message search still continues
                    // below.
                    _state.update { current -> current.copy(conversationLoading = false) }
                    reportFailure(error)
                }
            }

            // This check runs after the conversation search, so page-1 chats may already be on
            // screen, and content then falls back to Results instead of the no-network message.
            if (!repository.hasNetwork()) {
                _state.update { current ->
                    current.copy(
                        messagesLoading = false,
                        messagesError = Exception("no network"),
                        contentState = if (current.messages.isEmpty() && current.chats.isEmpty()) {
                            ContentState.Message(R.string.no_network)
                        } else {
                            ContentState.Results
                        },
                    )
                }
                return@launch
            }

            try {
                when (val result = repository.searchMessages(query, page)) {
                    is SearchMessagesResult.Ok -> {
                        // Each page is appended to what is already shown, and the repository
                        // decides whether more pages remain.
                        _state.update { current ->
                            current.copy(
                                messages = current.messages + result.messages,
                                messagesLoading = false,
                                morePages = result.morePages,
                                contentState = ContentState.Results,
                            )
                        }
                    }

                    is SearchMessagesResult.ParseError -> {
                        // Existing messages and morePages are left as they were, and only the
                        // error is recorded.
                        _state.update { current ->
                            current.copy(messagesLoading = false, messagesError = result.error)
                        }
                    }

                    is SearchMessagesResult.HttpError -> {
                        // Paging stops by clearing morePages, and the status code is kept in the
                        // error text.
                        _state.update { current ->
                            current.copy(
                                messagesLoading = false,
                                messagesError = Exception("Request failed with code ${result.code}"),
                                morePages = false,
                            )
                        }
                    }

                    is SearchMessagesResult.Failure -> {
                        // Messages are discarded and paging restarts at page 1. A load-more keeps
                        // showing Results for any chats still present, while a fresh search shows
                        // the failure message.
                        _state.update { current ->
                            current.copy(
                                messagesLoading = false,
                                messages = emptyList(),
                                page = 1,
                                morePages = false,
                                contentState = if (loadMore) ContentState.Results else ContentState.Message(
                                    R.string.bulk_search_result_request_failure
                                ),
                            )
                        }
                    }
                }
            } catch (cancellation: CancellationException) {
                // Cancellation must propagate so the coroutine stops normally.
                throw cancellation
            } catch (error: Exception) {
                // Any other exception is stored as the message error and reported, with content
                // switched to Results.
                _state.update { current ->
                    current.copy(
                        messagesLoading = false,
                        messagesError = error,
                        contentState = ContentState.Results,
                    )
                }
                reportFailure(error)
            }
        }
    }

    fun resetSearch() {
        searchJob?.cancel()
        // Replacing the whole state restores the initial prompt message and page 1.
        _state.value = SearchState()
    }

    override fun onCleared() {
        // Stops any running search when the ViewModel is destroyed.
        searchJob?.cancel()
        super.onCleared()
    }
}
