package com.norvibex.lanvodex.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the filtered section list, the selection set, the merged remote-search
 * results, the debounced query and the selection mutations for the friends and
 * contacts picker.
 */
class FriendsAndContactsViewModel @JvmOverloads constructor(
    private val repository: FriendsAndContactsRepository =
        ControllerFriendsAndContactsRepository(),
    private val deps: Deps = ServerConfigDeps(),
    /** Dispatcher the section list is built on. */
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) },
) : ViewModel() {

    /** Address-book display policy and ordering. */
    interface Deps {
        /** Whether address-book contacts are listed at all. */
        fun showAddressBook(): Boolean
        /** When not -1, only Lanvodex users are listed once the Lanvodex-connected
         *  count exceeds this value. */
        fun addressBookShowThreshold(): Int
        /** Sort order for the listed rows. */
        fun rowComparator(): Comparator<PhoneContactRow>
    }

    data class FriendsAndContactsUiState(
        /** Header and row items to render. */
        val sections: List<FriendsAndContactsListItem> = emptyList(),
        val selectedIds: Set<String> = emptySet(),
        val connectivityUp: Boolean = true,
        val isLoading: Boolean = true,
        /**
         * Version of the local contact rows [sections] was built from; it changes
         * only when the contact list itself changes.
         */
        val contentVersion: Int = 0,
    )

    /** Rows are versioned together so a single combine sees one coherent input. */
    private data class VersionedRows(val version: Int = 0, val rows: List<PhoneContactRow> = emptyList())

    private val baseRows = MutableStateFlow(VersionedRows())
    private val remoteRows = MutableStateFlow<List<PhoneContactRow>>(emptyList())
    private val query = MutableStateFlow("")
    private val selected = MutableStateFlow<Map<String, PhoneContactRow>>(LinkedHashMap())
    private val loading = MutableStateFlow(true)

    /**
     * Emits `(baseRows version, sections)`, rebuilt on [computationDispatcher]
     * whenever the rows, remote results, query or selection change.
     */
    private val sections: Flow<Pair<Int, List<FriendsAndContactsListItem>>> =
        combine(baseRows, remoteRows, query, selected) { rows, remote, q, sel ->
            rows.version to buildSections(rows.rows, remote, q, sel)
        }.flowOn(computationDispatcher)

    // The upstream keeps running 5 s after the last collector leaves, so a brief resubscription
    // does not rebuild the list.
    val state: StateFlow<FriendsAndContactsUiState> =
        combine(sections, selected, repository.connectivity(), loading) { (version, items), sel, up, isLoading ->
            FriendsAndContactsUiState(
                sections = items,
                selectedIds = sel.keys.toSet(),
                connectivityUp = up,
                isLoading = isLoading,
                contentVersion = version,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FriendsAndContactsUiState())

    private val _events = VmEventFlow<FriendsAndContactsEvent>()
    val events: Flow<FriendsAndContactsEvent> = _events.flow

    // Guards [load] so contact rows are collected only once; later reloads go
    // through [refreshTrigger].
    private var loadStarted = false

    /** Asks the contact-rows flow to reload; a burst keeps at most one pending request. */
    private val refreshTrigger = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Remote-search results for the current query. Queries shorter than
     * REMOTE_MIN_LENGTH clear them; longer ones are debounced, and a new query
     * cancels the pending search.
     */
    init {
        query.flatMapLatest { q ->
            if (q.length < REMOTE_MIN_LENGTH) flowOf(emptyList<PhoneContactRow>())
            else flow<List<PhoneContactRow>> {
                // Clears the previous query's remote rows at once, before the debounce.
                emit(emptyList())
                delay(REMOTE_DEBOUNCE_MS)
                val rows = try {
                    repository.searchRemote(q)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Cancellation from flatMapLatest or the scope must propagate; otherwise the
                    // generic catch below would swallow it.
                    throw e
                } catch (e: RemoteSearchException) {
                    // A failed search leaves the remote rows empty and reports an alert event.
                    _events.tryEmit(FriendsAndContactsEvent.SearchFailed(
                        e.message ?: "Error searching lanvodex directory, please try again later."))
                    // The empty list emitted above stays as the remote rows.
                    return@flow
                } catch (t: Exception) {
                    reportFailure(t); return@flow
                }
                emit(rows)
            }
        }.onEach { remoteRows.value = it }
            .launchIn(viewModelScope)
    }

    /** Starts collecting the contact rows; runs only once. */
    fun load() {
        if (loadStarted) {
            return
        }
        loadStarted = true
        viewModelScope.launch {
            try {
                // Suspends for the scope's lifetime. Each emission, including reloads from
                // refreshTrigger, replaces the rows.
                repository.contactRows(refreshTrigger).collect { rows ->
                    // Every new contact list bumps the version.
                    baseRows.update { VersionedRows(it.version + 1, rows) }
                    // The first emission ends the loading state.
                    loading.value = false
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure ends collection but still clears loading, so the screen stops showing
                // a spinner.
                reportFailure(e); loading.value = false
            }
        }
    }

    // ── selection
    fun setSelected(row: PhoneContactRow, isSelected: Boolean) {
        selected.update { current ->
            val next = LinkedHashMap(current)
            // Re-selecting a stableId replaces the row but keeps its original position in the map.
            if (isSelected) next[row.stableId] = row
            else {
                next.remove(row.stableId)
                // Deselecting also drops every other selected row backed by the same contact.
                row.legacy?.let { legacy -> next.entries.removeAll { it.value.legacy === legacy } }
            }
            next
        }
    }

    /** Requests a reload of the contact rows. */
    fun refresh() { refreshTrigger.tryEmit(Unit) }

    /** Loads the first time, refreshes afterwards. */
    fun loadOrRefresh() { if (loadStarted) refresh() else load() }

    fun setQuery(newQuery: String) { query.value = newQuery }
    fun clearSelection() { selected.value = LinkedHashMap() }
    fun selectedRows(): List<PhoneContactRow> = selected.value.values.toList()
    /** The selected row carrying [stableId], or null when it isn't selected. */
    fun selectedRowFor(stableId: String): PhoneContactRow? = selected.value[stableId]

    /** The number of loaded contacts that are Lanvodex accounts. */
    fun lanvodexContactOverlap(): Int {
        val rows = baseRows.value.rows
        // An empty list gives 0.
        if (rows.isEmpty()) return 0
        return rows.count { !it.userId.isNullOrEmpty() }
    }

    /** The rows currently listed, local and remote, in render order. */
    private fun visibleRows(): List<PhoneContactRow> {
        // Built with no selection, so rows carry their own labels rather than mirrored ones.
        return buildSections(baseRows.value.rows, remoteRows.value, query.value, emptyMap())
            .filterIsInstance<FriendsAndContactsListItem.Row>()
            .map { it.row }
    }

    // ── policy/order/filter into the list model (pure given inputs)
    private fun buildSections(
        rows: List<PhoneContactRow>, remote: List<PhoneContactRow>,
        query: String, selection: Map<String, PhoneContactRow>,
    ): List<FriendsAndContactsListItem> {
        val showAddressBook = deps.showAddressBook()
        val addressBookShowThreshold = deps.addressBookShowThreshold()
        val lanvodexConnectedCount = rows.count { !it.userId.isNullOrEmpty() }
        var shown = rows
        // With threshold 5, six Lanvodex-connected rows hide the address-book-only rows and five keep
        // them. Through maxOf, any negative threshold other than -1 acts as 0, so one Lanvodex row is
        // enough.
        if (!showAddressBook ||
            (addressBookShowThreshold != -1 &&
                lanvodexConnectedCount > maxOf(0, addressBookShowThreshold))
        ) {
            // Hide address-book-only contacts; only the Lanvodex-account rows remain.
            shown = shown.filter { !it.userId.isNullOrEmpty() }
        }
        // When the address book is off, rows keep the repository's order.
        if (showAddressBook) shown = shown.sortedWith(deps.rowComparator())
        // Normalises the filter, e.g. "  Ann   B " becomes "ann b".
        val q = query.trim().replace(WHITESPACE, " ").lowercase()
        if (q.isNotEmpty()) shown = shown.filter { matchesFilter(it.displayName, q) }

        // Remote rows for Lanvodex users already listed locally are dropped.
        val lanvodexUserIds = shown.mapNotNull { it.userId.takeIf { id -> !id.isNullOrEmpty() } }.toHashSet()
        // add() returns false for a userId already seen, so this also keeps only the first remote
        // row per userId. Remote rows without a userId are always kept.
        val remoteUnique = remote.filter { row -> row.userId.isNullOrEmpty() || lanvodexUserIds.add(row.userId) }

        // This tests the untrimmed query, and the placeholder carries the text as typed.
        if (query.isNotEmpty() && shown.isEmpty() && remoteUnique.isEmpty()) {
                // Nothing matched: show a single placeholder row for the typed text.
                val noResultsRow = tempRow(query)
                return listOf(
                    FriendsAndContactsListItem.Row(
                        withSelectionLabel(noResultsRow, selection),
                        selection.containsKey(noResultsRow.stableId),
                        isSectionLast = true,
                    ),
                )
        }

        // The extra two slots are for the local and remote headers.
        val out = ArrayList<FriendsAndContactsListItem>(shown.size + remoteUnique.size + 2)
        if (shown.isNotEmpty()) {
            out += FriendsAndContactsListItem.Header(false)
            shown.forEachIndexed { i, r ->
                out += FriendsAndContactsListItem.Row(
                    row = withSelectionLabel(r, selection),
                    isSelected = selection.containsKey(r.stableId),
                    isSectionLast = i == shown.lastIndex
                )
            }
        }
        if (remoteUnique.isNotEmpty()) {
            out += FriendsAndContactsListItem.Header(true)
            remoteUnique.forEachIndexed { i, r ->
                out += FriendsAndContactsListItem.Row(
                    row = withSelectionLabel(r, selection),
                    isSelected = selection.containsKey(r.stableId),
                    isSectionLast = i == remoteUnique.lastIndex
                )
            }
        }
        return out
    }

    /**
     * Returns [row] with the label of its selected counterpart (same stableId)
     * when that label differs.
     */
    private fun withSelectionLabel(row: PhoneContactRow, selection: Map<String, PhoneContactRow>): PhoneContactRow {
        val mirrored = selection[row.stableId]?.label
        return if (mirrored != null && mirrored != row.label) {
            // legacy is set explicitly so the copy shares the backing contact that deselection
            // compares by identity.
            row.copy(label = mirrored).also { it.legacy = row.legacy }
        } else row
    }

    /** The placeholder row shown when a query matches nothing. */
    private fun tempRow(query: String): PhoneContactRow {
        val c = PhoneContact().apply {
            this.displayName = query
            // The placeholder is keyed like any row, so it can be selected through its stableId.
            this.contactId = "temp_contact"
        }
        return PhoneContactRowMapper.map(c)
    }

    /** True when [name] or any of its words starts with [filter]. */
    private fun matchesFilter(name: String?, filter: String): Boolean {
        name ?: return false
        val lc = name.lowercase()
        // A whole-name prefix lets multi-word filters such as "ann b" match. The word check lets
        // "b" match "Ann Bell".
        if (lc.startsWith(filter)) return true
        val words = lc.split(" ")
        if (words.isEmpty()) return false
        return words.any { it.startsWith(filter) }
    }

    // Only "end" and "beginning" group Lanvodex accounts. Any other setting, such as the
    // "intersperse" default, mixes them and orders by name alone.
    class NuxRowComparator(private val sortSetting: String) : Comparator<PhoneContactRow> {
        override fun compare(a: PhoneContactRow, b: PhoneContactRow): Int {
            // 1. Lanvodex accounts placed last ("end") or first ("beginning")
            when (sortSetting) {
                "end" -> {
                    val aV = !a.userId.isNullOrEmpty()
                    val bV = !b.userId.isNullOrEmpty()
                    if (!aV && bV) return 1
                    if (aV && !bV) return -1
                }
                "beginning" -> {
                    val aV = !a.userId.isNullOrEmpty()
                    val bV = !b.userId.isNullOrEmpty()
                    if (!aV && bV) return -1
                    if (aV && !bV) return 1
                }
            }
            // 2. Names starting with a letter first, then case-insensitive name order
            val aN = a.displayName ?: ""
            val bN = b.displayName ?: ""
            val aLetter = aN.firstOrNull()?.isLetter() ?: false
            val bLetter = bN.firstOrNull()?.isLetter() ?: false
            // An empty or null name counts as not starting with a letter, so it sorts after
            // letter-initial names.
            if (aLetter == bLetter) return aN.compareTo(bN, ignoreCase = true)
            return if (aLetter) -1 else 1
        }
    }

    private companion object {
        val logger = RVLog("FriendsAndContactsViewModel")
        // Minimum query length for a remote search.
        const val REMOTE_MIN_LENGTH = 2
        // Debounce before a remote search.
        const val REMOTE_DEBOUNCE_MS = 510L
        val WHITESPACE = Regex("\\s+")
    }

    /** One-shot events the screen acts on. */
    interface FriendsAndContactsEvent {
        /** A remote search failed — the screen shows a transient alert. */
        data class SearchFailed(val message: String) : FriendsAndContactsEvent
    }

    /**
     * Production [Deps] read from the server NUX config. The address-book flags
     * are read on each call; the comparator is created once.
     */
    private class ServerConfigDeps : Deps {
        /**
         * The sort setting is read once per instance; later config changes do not reorder rows.
         */
        private val comparator by lazy {
            NuxRowComparator(
                ConfigsFromServerUtil.getConfigOptionFromServerString(
                    ConfigsFromServerUtil.NUX_CONFIG,
                    "ab_intersperse",
                    "intersperse",
                ),
            )
        }

        /**
         * Read on every section rebuild, so config changes apply at the next rebuild.
         */
        override fun showAddressBook(): Boolean =
            ConfigsFromServerUtil.getConfigOptionFromServerBoolean(
                ConfigsFromServerUtil.NUX_CONFIG,
                "show_ab_contacts",
                true,
            )

        override fun addressBookShowThreshold(): Int =
            ConfigsFromServerUtil.getConfigOptionFromServerInt(
                ConfigsFromServerUtil.NUX_CONFIG,
                "show_ab_match_threshold",
                -1,
            )

        override fun rowComparator(): Comparator<PhoneContactRow> = comparator
    }

}
