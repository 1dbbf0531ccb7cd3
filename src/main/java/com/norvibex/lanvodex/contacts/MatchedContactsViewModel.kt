package com.norvibex.lanvodex.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch

/**
 * State holder for the matched-contacts list.  Owns:
 *
 *  - The row list (new rows only replace/insert, never shuffle).
 *  - The selection set.
 *  - A log of userIds we've already seen so new ids are auto-selected
 *    only once per user.
 *
 * Selection is *pure local state*: the VM exposes [acceptedUserIds] and
 * [rejectedUserIds] so whichever caller owns the selection decides how to
 * propagate it.
 */
class MatchedContactsViewModel @JvmOverloads constructor(
    private val repository: MatchedContactsRepository = ControllerMatchedContactsRepository(),
    private val reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
) : ViewModel() {
    data class MatchedContactsUiState(
        val rows: List<MatchedContactRow> = emptyList(),
        val selectedIds: Set<String> = emptySet(),
        val isLoading: Boolean = true,
    )

    // Backing state flows, combined into [state].
    private val rows = MutableStateFlow<List<MatchedContactRow>>(emptyList())
    private val selectedIds = MutableStateFlow<Set<String>>(emptySet())
    private val loading = MutableStateFlow(true)

    // Upstream stays active for five seconds after the last collector leaves, so short gaps don't
    // restart the combine. Until the first emission, readers see an empty, loading state.
    val state: StateFlow<MatchedContactsUiState> =
        combine(rows, selectedIds, loading) { r, s, l ->
            MatchedContactsUiState(rows = r, selectedIds = s, isLoading = l)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MatchedContactsUiState())

    // Whether newly-discovered rows should begin SELECTED.  Set from the
    // `autoSelectNewContacts` param of `start()`.
    private var autoSelectNewContacts = true
    // Whether the last bulk action was Select All (true) or Clear All (false).
    private var bulkSelectAll = true
    // One buffered slot with DROP_OLDEST means tryEmit always succeeds without suspending. Several
    // refreshes sent before the repository consumes one collapse into a single pending request.
    // Emissions made while nothing subscribes are discarded.
    private val refreshTrigger = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private var started = false
    private val seenIds = HashSet<String>()

    /** Start collecting.  Idempotent. */
    fun start(autoSelectNewContacts: Boolean) {
        // Later calls return here, so their autoSelectNewContacts argument is ignored.
        if (started) return
        started = true
        this.autoSelectNewContacts = autoSelectNewContacts
        bulkSelectAll = autoSelectNewContacts
        viewModelScope.launch {
            try {
                repository.matchedRows(refreshTrigger).collect { rowsList ->
                    onRows(rowsList)
                }
            } catch (err: CancellationException) {
                // Rethrow so that cancelling the scope ends the coroutine instead of being
                // reported as a failure.
                throw err
            } catch (err: Exception) {
                reportFailure(err)
                // Clear loading so the UI does not wait forever once collection has stopped.
                loading.value = false
            }
        }
    }

    /**
     * Update row list without shuffling.  [rowsList] arrives as a fresh
     * snapshot; we diff-merge new entries into the existing list, replace
     * existing entries with fresh data by `userId`, and preserve the row
     * order of already-shown entries.
     */
    internal fun onRows(rowsList: List<MatchedContactRow>) {
        // If one snapshot has duplicate userIds, the last row wins.
        val freshById = rowsList.associateBy { it.userId }
        val current = rows.value
        val existingIds = current.map { it.userId }.toSet()
        // In-place replacement: update existing rows' contents.
        val updated = current.map { row -> freshById[row.userId] ?: row }
        // Append genuinely-new rows at the end (discovery order).
        val newOnes = rowsList.filter { it.userId !in existingIds }
        // Rows missing from the snapshot are kept, never removed. Example: current [A, B] and
        // snapshot [C, A'] give [A', B, C].
        rows.value = updated + newOnes
        // Auto-select only ids not seen in a prior batch, so re-resolves
        // don't override a user's deliberate de-select.
        val newlyArrived = rowsList.map { it.userId }.filter { it !in seenIds }
        if (autoSelectNewContacts && newlyArrived.isNotEmpty()) {
            selectedIds.update { it + newlyArrived }
        }
        // Recorded after the check above, so each id counts as new in one batch only.
        seenIds.addAll(rowsList.map { it.userId })
        loading.value = false
    }

    /** Ask the repository for a fresh snapshot of matched rows. */
    fun refresh() {
        refreshTrigger.tryEmit(Unit)
    }

    /** Idempotent combo: `start()` on first call, `refresh()` thereafter. */
    fun startOrRefresh(autoSelectNewContacts: Boolean) {
        if (!started) start(autoSelectNewContacts) else refresh()
    }

    /** Toggle a single row's selection. */
    fun toggleSelection(userId: String) {
        selectedIds.update { current ->
            if (userId in current) current - userId else current + userId
        }
    }

    /** Mark every current row selected. */
    fun selectAll() {
        bulkSelectAll = true
        // This replaces the set with the current rows only. Rows arriving later are selected only
        // through auto-select, not through this flag.
        selectedIds.value = rows.value.map { it.userId }.toSet()
    }

    /** Drop every row from the selection.  Leaves rows themselves intact. */
    fun clearSelection() {
        bulkSelectAll = false
        selectedIds.value = emptySet()
    }

    /** Whether the VM has been started.  Convenience for callers gating one-shot effects. */
    fun hasStarted(): Boolean = started

    /**
     * Tracks the "last bulk operation" so the View can render a Select All
     * ⇄ Clear All toggle.
     */
    fun selectAllToggle(): Boolean = bulkSelectAll

    /** How many rows are currently loaded.  Convenience for empty / non-empty gating. */
    fun rowCount(): Int = rows.value.size

    /** How many rows are currently selected. */
    fun selectedCount(): Int = selectedIds.value.size

    /** Convenience: the currently-selected rows, in row-list order. */
    fun selectedRows(): List<MatchedContactRow> =
        rows.value.filter { it.userId in selectedIds.value }

    /** Convenience getter: userIds the user has selected for acceptance. */
    fun acceptedUserIds(): List<String> =
        rows.value.map { it.userId }.filter { it in selectedIds.value }

    /** Convenience getter: userIds the user has left unselected (soft-deny). */
    fun rejectedUserIds(): List<String> =
        rows.value.map { it.userId }.filter { it !in selectedIds.value }

    // Kept in the companion so the constructor's default reportFailure can use it.
    private companion object {
        val logger = RVLog("MatchedContactsViewModel")
    }
}
