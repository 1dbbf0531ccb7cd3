/*
 * Holds GIF results for the UI in a StateFlow and issues trending, search and paging requests
 * through a client. Each new trending or search call bumps a generation counter. Callbacks capture
 * that generation along with the mode and query, and drop any response from an older request. A
 * response at offset zero replaces the list, and later offsets append to it. loadMore reads the
 * current mode, query and generation rather than setting them.
 */
package com.norvibex.lanvodex.Giphy

import androidx.lifecycle.ViewModel

import com.norvibex.lanvodex.Utils.RVLog

import java.io.EOFException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GiphyViewModel @JvmOverloads constructor(
    private val client: GiphyClient = GiphyClient(),
) : ViewModel() {

    @Volatile private var isSearch = false
    @Volatile private var query: String? = null
    @Volatile private var generation = 0

    private val _results = MutableStateFlow<GiphyPage?>(null)
    val results: StateFlow<GiphyPage?> = _results

    private fun callback(gen: Int, search: Boolean, q: String?) = object : GiphyClient.GiphyCallback {
        override fun onSuccess(giphyResult: GiphyResult) {
            if (gen != generation) return
            val offset = giphyResult.giphyPagination.offset
            val current = _results.value
            // A non-zero offset appends to the page already shown.
            val merged = if (offset == 0 || current == null) {
                giphyResult.data
            } else {
                // For example, 25 shown items plus a 25-item page at offset 25 give 50 items.
                current.items + giphyResult.data
            }
            // search and q are captured when the request is made, so they match this response.
            _results.value = GiphyPage(
                items = merged,
                offset = offset,
                totalCount = giphyResult.giphyPagination.totalCount,
                isSearch = search,
                query = q,
            )
        }

        override fun onFailure(e: Exception) {
            if (gen != generation) return
            // The mode goes back to the page shown, so loadMore does not append a failed search's
            // pages to it.
            val shown = _results.value
            isSearch = shown?.isSearch ?: false
            query = shown?.query
        }
    }

    fun loadTrending() {
        isSearch = false
        query = null
        // Bumped before the request so the new callback captures the new value.
        generation++
        try {
            client.getTrending(0, callback(generation, false, null))
        } catch (e: EOFException) {
        }
    }

    fun search(query: String?) {
        // A null or empty query falls back to trending, which also clears the search mode.
        if (query.isNullOrEmpty()) {
            loadTrending()
            return
        }
        // These values are saved so that a throw from the client restores the previous mode, query
        // and generation, keeping earlier callbacks valid.
        val prevSearch = isSearch
        val prevQuery = this.query
        val prevGen = generation
        isSearch = true
        this.query = query
        generation++
        try {
           client.search(query, 0, callback(generation, true, query))
        } catch (e: Exception) {
            isSearch = prevSearch
            this.query = prevQuery
            generation = prevGen
        }
    }

    // Loads the next page starting at the given offset.
    fun loadMore(offset: Int) {
        try {
            // The generation is not bumped here, so a later trending or search call makes this
            // page's response be ignored.
            if (isSearch) client.search(query ?: "", offset, callback(generation, true, query))
            else client.getTrending(offset, callback(generation, false, null))
        } catch (e: EOFException) {
        }
    }

    private companion object {
        val logger = RVLog("GiphyViewModel")
    }
}
