/*
 * Holds the widget list screen state: rows already in the widget, rows offered for selection, and
 * a search query that filters the selector rows by word prefix. refresh loads both lists from the
 * repository in viewModelScope and first runs at construction. A generation counter discards
 * results from a refresh that a later call has superseded. A failure is passed to reportFailure
 * and only clears the loading flag, so earlier rows stay visible.
 */
package com.norvibex.lanvodex.Widget

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WidgetListViewModel @JvmOverloads constructor(
    private val repository: WidgetListRepository = ControllerWidgetListRepository(),
    private val reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
) : ViewModel() {

    @StabilityInferred(parameters = 0)
    data class WidgetListState(
        val widgetRows: List<WidgetListRow> = emptyList(),
        val selectorRows: List<WidgetListRow> = emptyList(),
        val searchQuery: String = "",
        val isLoading: Boolean = true,
    ) {
        /**
         * Recomputed on every read and never applied to widgetRows; rows with a null subject drop
         * out once a query is set. For example, the subject "Q3-plan review" splits into "Q3-plan"
         * and "review", and the first becomes "Q3plan", so the query "q3p" matches but "plan" does
         * not.
         */
        val visibleSelectorRows: List<WidgetListRow>
            get() = when {
                searchQuery.isEmpty() -> selectorRows
                // A query containing any non-trie character matches nothing.
                searchQuery.any { !isTrieChar(it) } -> emptyList()
                else -> selectorRows.filter { row ->
                    row.subject?.split(' ')?.any { word ->
                        word.filter { isTrieChar(it) }
                            .startsWith(searchQuery, ignoreCase = true)
                    } ?: false
                }
            }
    }

    private val _state = MutableStateFlow(WidgetListState())
    val state: StateFlow<WidgetListState> = _state.asStateFlow()
    // Incremented before each launch; a coroutine writes rows only if its captured value is still
    // the latest after both repository calls.
    private var refreshGeneration = 0

    init {
        refresh()
    }

    fun refresh() {
        val generation = ++refreshGeneration
        viewModelScope.launch {
            try {
                val widgetRows = repository.widgetRows()
                val selectorRows = repository.selectorRows()
                // Refresh A takes generation 1 and refresh B takes 2; if A finishes after B
                // started, 1 != 2 and A's rows are dropped.
                if (generation != refreshGeneration) return@launch
                _state.update {
                    it.copy(widgetRows = widgetRows, selectorRows = selectorRows, isLoading = false)
                }
            } catch (e: Exception) {
                // Reported even for a superseded refresh; only the state update is guarded.
                reportFailure(e)
                if (generation == refreshGeneration) {
                    _state.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
    }

    private companion object {
        val logger = RVLog("WidgetListViewModel")
    }
}

/**
 * Letters, digits and Unicode space characters pass; punctuation such as '-' is stripped from
 * subject words and makes any query containing it match nothing.
 */
private fun isTrieChar(c: Char): Boolean = Character.isLetterOrDigit(c) || Character.isSpaceChar(c)
