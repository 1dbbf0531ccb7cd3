/*
 * Turns network callbacks for one bulk search query into updates of a shared search state flow.
 * Each status or failure callback first reports to BulkSearchAnalytics. It then does nothing
 * unless the callback's request is still the one stored in the state, so responses to replaced
 * requests change nothing. Status 200 parses the body as a list of SearchResult and appends their
 * messages as the next page. Other statuses set an error, failures set a hint, and both stop
 * further paging.
 */
package com.norvibex.lanvodex.Search.bulk

import android.view.View
import com.google.gson.reflect.TypeToken
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * query is kept only so a successful page can record it as highlightQuery.
 */
class SearchRequestDelegate(
    private val _state: MutableStateFlow<SearchViewModel.SearchState>,
    private val query: String,
) : RVNetClientDelegate {
    /**
     * The chunk, JSON object and connect callbacks do nothing; only the status and failure
     * callbacks change state.
     */
    override fun didReceiveChunk(request: SessionManagerRequest?, statusCode: Int, bytes: ByteArray?) {
    }

    override fun didReceiveJSONObject(request: SessionManagerRequest?, jsonObject: JSONObject?) {
    }

    override fun didSuccessfullyConnect(request: SessionManagerRequest?) {
    }

    override fun didSucceedWithStatusCode(
        request: SessionManagerRequest?,
        statusCode: Int,
        body: String?,
    ): SessionManager.RequestResult? {
        // Analytics runs before the staleness check, so responses that are later ignored are still
        // counted.
        BulkSearchAnalytics.searchFinished(statusCode, null)
        // Responses to requests that are no longer current are ignored
        if (_state.value.request == null || _state.value.request != request) {
            return null
        }
        _state.value = _state.value.copy(isLoading = false)
        when (statusCode) {
            // Any code other than 200, including other 2xx codes, is treated as an error.
            STATUS_OK -> handleOkResponse(body)
            else -> handleErrorResponse(request, statusCode, body)
        }
        return null
    }

    private fun handleOkResponse(body: String?) {
        try {
            var messages = mutableListOf<SearchResult.Message>()
            // A null or empty body gives an empty page: no messages are added, canLoadMore becomes
            // false, and the list is still shown.
            if (body?.isNotEmpty() == true) {
                messages.addAll(
                    Utils.GSON.fromJson<List<SearchResult>>(
                        body,
                        object : TypeToken<List<SearchResult>>() {}.type,
                    ).flatMap {
                        it.messages
                    }
                )
            }
            // A page of exactly 50 messages is taken to mean more may follow, while fewer marks
            // the last page. Results are appended to earlier pages.
            _state.value = _state.value.copy(
                messages = _state.value.messages + messages,
                isLoading = false,
                highlightQuery = query,
                canLoadMore = messages.size == 50,
                listVisibility = View.VISIBLE,
                progressVisibility = View.GONE,
                emptyViewVisibility = View.GONE
            )
        } catch (e: Exception) {
            // A parse failure keeps the earlier messages and leaves canLoadMore unchanged.
            Utils.handleException(logger, e)
            _state.value = _state.value.copy(isLoading = false, error = e, progressVisibility = View.GONE)
        }
    }

    private fun handleErrorResponse(request: SessionManagerRequest?, statusCode: Int, body: String?) {
        var exception = Exception("Request failed with code $statusCode")
        // Unlike the OK path, this clears request, so later callbacks for the same request are
        // ignored.
        _state.value = _state.value.copy(
            request = null,
            isLoading = false,
            error = exception,
            canLoadMore = false,
            progressVisibility = View.GONE
        )
    }

    override fun didFailWithError(request: SessionManagerRequest?, body: String?, statusCode: Int) {
        // This callback takes body before statusCode, the reverse of the analytics call's order.
        BulkSearchAnalytics.searchFinished(statusCode, body)
        if (_state.value.request == null || _state.value.request != request) {
            return
        }
        // A failure clears all messages and resets offset to 1. It shows a hint string instead of
        // setting error, and request stays set.
        _state.value = _state.value.copy(
            isLoading = false,
            messages = listOf(),
            offset = 1,
            canLoadMore = false,
            progressVisibility = View.GONE,
            hintMessage = R.string.bulk_search_result_request_failure
        )
    }

    companion object {
        private const val STATUS_OK = 200
        private val logger = RVLog("SearchRequestDelegate")
        private const val TAG = "SearchRequestDelegate"
    }
}
