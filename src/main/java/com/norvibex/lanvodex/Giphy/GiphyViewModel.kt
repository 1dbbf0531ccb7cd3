package com.norvibex.lanvodex.Giphy

import androidx.lifecycle.ViewModel

import com.norvibex.lanvodex.Utils.RVLog

import java.io.EOFException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GiphyViewModel @JvmOverloads constructor(
    private val client: GiphyClient = GiphyClient(),
) : ViewModel() {

    /**
     * Volatile so a callback running on another thread sees the latest values.
     */
    @Volatile private var isSearch = false
    @Volatile private var query: String? = null

    private val _results = MutableStateFlow<GiphyPage?>(null)
    val results: StateFlow<GiphyPage?> = _results

    private val callback = object : GiphyClient.GiphyCallback {
        override fun onSuccess(giphyResult: GiphyResult) {
            val offset = giphyResult.giphyPagination.offset
            val current = _results.value
            // A non-zero offset appends to the page already shown.
            val merged = if (offset == 0 || current == null) {
                giphyResult.data
            } else {
                // For example, 25 items shown plus 25 more at offset 25 give 50 items.
                current.items + giphyResult.data
            }
            // isSearch and query are read when the response arrives, so they reflect the latest
            // request.
            _results.value = GiphyPage(
                items = merged,
                offset = offset,
                totalCount = giphyResult.giphyPagination.totalCount,
                isSearch = isSearch,
                query = query,
            )
        }

        override fun onFailure(e: Exception) {
        }
    }

    fun loadTrending() {
        isSearch = false
        query = null
        try {
            client.getTrending(0, callback)
        } catch (e: EOFException) {
        }
    }

    fun search(query: String?) {
        // A null or empty query shows trending instead of searching.
        if (query.isNullOrEmpty()) {
            loadTrending()
            return
        }
        isSearch = true
        this.query = query
        try {
           client.search(query, 0, callback)
        } catch (e: Exception) {
        }
    }

    // Loads the next page starting at the given offset.
    fun loadMore(offset: Int) {
        // The mode follows the last search or loadTrending call.
        try {
            if (isSearch) client.search(query ?: "", offset, callback)
            else client.getTrending(offset, callback)
        } catch (e: EOFException) {
        }
    }

    private companion object {
        val logger = RVLog("GiphyViewModel")
    }
}
