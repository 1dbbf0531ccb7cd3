/*
 * Merges conversation rows from the repository with a locally held set of selected thread ids into
 * one StateFlow of UI state. On each row emission, it first drops selected ids whose threads are
 * gone. The combine step then sets isSelected on every row from the current set. Toggling,
 * removing or clearing a selection re-emits state without needing a new repository emission.
 */
package com.norvibex.lanvodex.ConversationList

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Main conversation-list ViewModel. Owns the user's selection state and combines it
 * with repository data for a single UI state object.
 */
class ConversationListViewModel @JvmOverloads constructor(
    repository: ConversationListRepository = ControllerConversationListRepository(),
    private val isStarredThread: (String) -> Boolean = { Utils.isStarredChat(it) },
) : ViewModel() {
    data class ConversationListState(
        val rows: List<ConversationListRow> = emptyList(),
        val isLoading: Boolean = true,
    )

    private val selectedThreadIds = MutableStateFlow<Set<String>>(emptySet())

    // State stays at isLoading true until both flows have emitted. The upstream stays active for 5
    // seconds after the last subscriber leaves.
    val state: StateFlow<ConversationListState> = combine(
        repository.conversationRows().onEach { rows ->
            // Drop selected ids whose threads are no longer present.
            val rowThreadIds = rows.map { it.threadId }.toHashSet()
            /**
             * Returning the existing set when every selected id is still present avoids building a
             * new one.
             */
            selectedThreadIds.update { selectedIds ->
                if (rowThreadIds.containsAll(selectedIds)) selectedIds
                else selectedIds.filter { it in rowThreadIds }.toSet()
            }
        },
        selectedThreadIds,
    ) { rows, selectedIds ->
        ConversationListState(
            rows = rows.map { row ->
                if (selectedIds.contains(row.threadId) == row.isSelected) {
                    // Rows whose flag already matches are reused, so only rows that change are
                    // copied.
                    row
                } else {
                    row.copy(isSelected = selectedIds.contains(row.threadId))
                }
            },
            isLoading = false,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ConversationListState(isLoading = true),
    )

    // Snapshot of the current selection, read without subscribing.
    val selectedIds: Set<String>
        get() = selectedThreadIds.value

    fun toggleSelection(threadId: String) {
        // Starred threads cannot be selected by toggling, but removeFromSelection and
        // clearSelection do not check this.
        if (isStarredThread(threadId)) return
        selectedThreadIds.update { selectedIds ->
            if (threadId in selectedIds) {
                selectedIds - threadId
            } else {
                selectedIds + threadId
            }
        }
    }

    fun removeFromSelection(threadId: String) {
        selectedThreadIds.update { selectedIds -> selectedIds - threadId }
    }

    fun clearSelection() {
        selectedThreadIds.value = emptySet()
    }
}
