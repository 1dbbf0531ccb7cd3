package com.norvibex.lanvodex.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * Holds the friends list state: the loaded rows, remote search results, query, tab and
 * selection, combined into [state]. One-shot results such as search failures are posted
 * to [events].
 *
 * Remote search: query changes and submits feed a latest-wins pipeline. Typed queries are
 * debounced, a submit skips the wait. A [RemoteSearchException] becomes a
 * [FriendsListEvent.SearchFailed] event; any other repository failure is passed to
 * [reportFailure].
 */
class FriendsListViewModel @JvmOverloads constructor(
    private val repository: FriendsListRepository = ControllerFriendsListRepository(),
    // Filtering of the contact list runs on this dispatcher.
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    // Defaults to Utils.handleException.
    private val reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
) : ViewModel() {

    interface FriendsListEvent {
        /** Remote search failed; carries the user-facing message. */
        data class SearchFailed(val message: String) : FriendsListEvent
    }

    data class FriendsListUiState(
        val rows: List<FriendsListRow> = emptyList(),
        val selectedIds: Set<String> = emptySet(),
        val isLoading: Boolean = true,
    )

    /**
     * A remote-search trigger. [fromSubmit] bypasses the per-keystroke debounce.
     */
    private data class RemoteTrigger(val text: String, val fromSubmit: Boolean)

    // Local signal streams we synthesize the UI state from.
    private val baseRows = MutableStateFlow<List<FriendsListRow>>(emptyList())
    private val searchRows = MutableStateFlow<List<FriendsListRow>>(emptyList())
    private val query = MutableStateFlow("")
    private val tab = MutableStateFlow(FriendsListTab.LANVODEX)

    // Insertion-ordered so selectedRows() returns the picks in selection order.
    private val selectedRows = MutableStateFlow<Map<String, FriendsListRow>>(LinkedHashMap())

    private val loading = MutableStateFlow(true)
    private var loadStarted = false

    private val _events = VmEventFlow<FriendsListEvent>()
    val events: Flow<FriendsListEvent> = _events.flow

    /** Submit signals from [submitQuery]; consumed by the search pipeline. */
    private val submits = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private val visibleRows: Flow<List<FriendsListRow>> =
        combine(baseRows, searchRows, query, tab) { base, search, q, t ->
            FriendsListFilter.filter(base, search, q, t)
        }.flowOn(computationDispatcher)

    // Upstream keeps running for 5 s after the last collector leaves. Until the first combine, the
    // state reports loading.
    val state: StateFlow<FriendsListUiState> =
        combine(
            visibleRows,
            selectedRows,
            loading,
        ) { rows, selected, isLoading ->
            FriendsListUiState(
                rows = rows,
                selectedIds = selected.keys.toSet(),
                isLoading = isLoading,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = FriendsListUiState(),
        )

    init {
        // Cancellation-based remote search.
        //   - empty query: clear results, never ask the backend
        //   - below the minimum length: cancel any in-flight search, no request
        //   - otherwise: unless submitted, clear the results and wait out the keystroke
        //     debounce, then call the backend; a newer trigger cancels the pending work.
        merge(
            query.map { RemoteTrigger(it, fromSubmit = false) },
            submits.map { RemoteTrigger(it, fromSubmit = true) },
        )
            .transformLatest { trigger ->
                when {
                    trigger.text.isEmpty() -> emit(emptyList<FriendsListRow>())
                    // Emits nothing, so the previous results stay visible; the only effect is that
                    // transformLatest cancels any older pending search. With a minimum of 2, "a"
                    // sends no request and "ab" does.
                    trigger.text.length < REMOTE_MIN_LENGTH -> Unit
                    else -> {
                        if (!trigger.fromSubmit) {
                            // Clear the previous results while the user keeps typing.
                            emit(emptyList<FriendsListRow>())
                            // The delay is cancellable, so a keystroke within 510 ms cancels this
                            // block before the backend is called.
                            delay(REMOTE_DEBOUNCE_MS)
                        }
                        val results = try {
                            repository.searchRemote(trigger.text)
                        } catch (e: CancellationException) {
                            // Rethrown so a newer trigger's cancellation of this block is neither
                            // reported as a failure nor turned into an event.
                            throw e
                        } catch (e: RemoteSearchException) {
                            _events.tryEmit(
                                FriendsListEvent.SearchFailed(
                                    e.message ?: DEFAULT_SEARCH_ERROR,
                                ),
                            )
                            // Nothing is emitted on failure, so the search rows stay empty after a
                            // typed query, or unchanged after a submit.
                            return@transformLatest
                        } catch (e: Exception) {
                            reportFailure(e)
                            return@transformLatest
                        }
                        emit(results)
                    }
                }
            }
            .onEach { searchRows.value = it }
            .launchIn(viewModelScope)
    }

    /** Loads the friends list once; later calls do nothing. */
    fun load() {
        if (loadStarted) return
        // Set before launching, so a call during the load is ignored and a failed load is never
        // retried.
        loadStarted = true
        viewModelScope.launch {
            val rows = try {
                repository.loadFriends()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(e)
                // A failed load still ends loading, with an empty list.
                emptyList()
            }
            // Rows are published before loading turns false, so a not-loading state carries the
            // loaded rows.
            baseRows.value = rows
            loading.value = false
        }
    }

    fun setTab(newTab: FriendsListTab) {
        tab.value = newTab
    }

    fun setQuery(newQuery: String) {
        query.value = newQuery
    }

    /** Sets the query and triggers a search without the debounce wait. */
    fun submitQuery(newQuery: String) {
        // If the text is unchanged, the StateFlow emits nothing, and the submit is the only
        // trigger. Otherwise both triggers arrive, and whichever is collected last wins in
        // transformLatest.
        query.value = newQuery
        // Never suspends. With a buffer of 1 and DROP_OLDEST, an unconsumed older submit is
        // replaced by this one.
        submits.tryEmit(newQuery)
    }

    /**
     * Re-fetches one contact: replaces the base rows whose user ids appear in the fetched
     * rows with the fetched rows and re-sorts. A failed fetch reports and leaves the list
     * unchanged.
     */
    fun refreshSingle(userId: String) {
        viewModelScope.launch {
            val fetched = try {
                repository.loadSingle(userId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(e)
                return@launch
            }
            // Fetched rows without a user id are added but replace nothing. Current rows without
            // one are always kept.
            val fetchedIds = fetched.mapNotNull { it.userId }.toSet()
            // Example: current [A, B] with fetched [B'] gives [A, B'], re-sorted. update applies
            // atomically against concurrent removeUser calls.
            baseRows.update { current ->
                current.filterNot { it.userId != null && it.userId in fetchedIds }
                    .plus(fetched)
                    .sortedWith(ROW_COMPARATOR)
            }
        }
    }

    /** Removes every row for [userId] from the list (base + search results). */
    fun removeUser(userId: String) {
        baseRows.update { rows -> rows.filterNot { it.userId == userId } }
        // A search already running can still emit later and bring the user's rows back.
        searchRows.update { rows -> rows.filterNot { it.userId == userId } }
    }

    /**
     * Toggles [row] in the selection (cap [limit]). Returns false when the cap is
     * reached and the user tried to select a new contact.
     */
    fun toggleSelection(row: FriendsListRow, limit: Int): Boolean {
        // Rows without a user id can't be selected. True is returned so callers don't treat this
        // as hitting the cap.
        val id = row.userId ?: return true
        val current = selectedRows.value
        return when {
            // Deselecting is always allowed, even at the cap.
            current.containsKey(id) -> {
                // A copy is assigned so the StateFlow sees a new map and emits. toMutableMap keeps
                // the insertion order.
                selectedRows.value = current.toMutableMap().apply { remove(id) }
                true
            }
            // With a limit of 0 or less, no new contact can be selected.
            current.size < limit -> {
                selectedRows.value = current.toMutableMap().apply { put(id, row) }
                true
            }
            else -> false
        }
    }

    /** Drops [userId] from the selection. */
    fun removeSelection(userId: String) {
        val current = selectedRows.value
        if (userId in current) {
            selectedRows.value = current.toMutableMap().apply { remove(userId) }
        }
    }

    fun clearSelection() {
        selectedRows.value = LinkedHashMap()
    }

    /** Selected rows in selection order. */
    fun selectedRows(): List<FriendsListRow> = selectedRows.value.values.toList()

    private companion object {
        val logger = RVLog("FriendsListViewModel")

        const val REMOTE_MIN_LENGTH = 2
        const val REMOTE_DEBOUNCE_MS = 510L
        const val DEFAULT_SEARCH_ERROR =
            "Error searching lanvodex directory, please try again later."

        /** Alphabetical by display name (ordinal uppercase), unnamed rows first. */
        val ROW_COMPARATOR: Comparator<FriendsListRow> = Comparator { o1, o2 ->
            val n1 = o1.displayName ?: return@Comparator if (o2.displayName == null) 0 else -1
            val n2 = o2.displayName ?: return@Comparator 1
            n1.uppercase(Locale.ROOT).compareTo(n2.uppercase(Locale.ROOT))
        }
    }
}
