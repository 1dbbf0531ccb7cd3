package com.norvibex.lanvodex.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Builds the compose contact list from repository rows, remote search results,
 * list policy and selection.
 */
class ComposeViewModel @JvmOverloads constructor(
    private val repository: ComposeContactsRepository = ControllerComposeContactsRepository(),
    private val deps: Deps = ServerConfigDeps(),
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) }
) : ViewModel() {

    interface Deps {
        fun showAddressBook(): Boolean
        fun addressBookShowThreshold(): Int
        fun disablePhoneContacts(): Boolean
        fun rowComparator(): Comparator<ComposeContactRow>
    }

    private class ServerConfigDeps : Deps {
        /**
         * The sort setting is read once, on the first use of rowComparator(). Later config changes
         * are not picked up.
         */
        private val comparator: NuxRowComparator by lazy {
            NuxRowComparator(
                ConfigsFromServerUtil.getConfigOptionFromServerString(
                    ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG,
                    "ab_intersperse",
                    "intersperse"
                )
            )
        }

        /**
         * This is read on every row emission, unlike the comparator.
         */
        override fun showAddressBook(): Boolean =
            ConfigsFromServerUtil.getConfigOptionFromServerBoolean(
                ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG,
                "show_ab_contacts",
                true
            )

        override fun addressBookShowThreshold(): Int =
            ConfigsFromServerUtil.getConfigOptionFromServerInt(
                ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG,
                "show_ab_match_threshold",
                -1
            )

        override fun rowComparator(): Comparator<ComposeContactRow> = comparator

        override fun disablePhoneContacts(): Boolean = false
    }

    data class ComposeUiState(
        /** Pre-built adapter items. Empty until the first load completes. */
        val items: List<ComposeListItem> = emptyList(),
        /** Chat type the items were built for. */
        val chatType: Int = ContactsListFragment.STATE_HOTLINE_CHAT,
        /** Spinner state: true until the first row emission from [load] or a load failure. */
        val isLoading: Boolean = true,
        /** Version of the row dataset the items were built from. */
        val contentVersion: Int = 0
    )

    /** Transient events for the UI. */
    sealed interface ComposeEvent {
        /** Remote search failed. */
        data class SearchFailed(val message: String) : ComposeEvent
    }

    // ── Helper state types ───────────────────────────────────────────────────

    private enum class Mode { NORMAL, FILTERED, RAW }

    /** Base rows plus a version bumped on each row emission. */
    private data class VersionedRows(
        val version: Int = 0,
        val rows: List<ComposeContactRow> = emptyList()
    )

    /**
     * @property noKeyLatched Latched the first time a private chat type is selected.
     *   Drives the no-key list filter.
     * @property abPolicyActive Set when the loaded rows call for hiding the address book;
     *   kept only while a private chat type stays selected.
     */
    private data class ListPolicy(
        val chatType: Int = ContactsListFragment.STATE_HOTLINE_CHAT,
        val mode: Mode = Mode.NORMAL,
        val query: String = "",
        val noKeyLatched: Boolean = false,
        val abPolicyActive: Boolean = false
    )

    // ── Internal flows ───────────────────────────────────────────────────────
    // Inputs to the derived item list.

    private var loadStarted = false

    private val baseRows = MutableStateFlow(VersionedRows())
    private val remoteRows = MutableStateFlow<List<ComposeContactRow>>(emptyList())
    private val policy = MutableStateFlow(ListPolicy())
    // The selection is always replaced as a new map instead of being mutated in place, so the
    // StateFlow sees each change.
    private val selected = MutableStateFlow<Map<String, ComposeContactRow>>(mutableMapOf())
    private val loading = MutableStateFlow(true)

    private val items: Flow<Triple<Int, Int, List<ComposeListItem>>> = combine(
        baseRows, remoteRows, policy, selected
    ) { rows, remote, p, sel ->
        Triple(rows.version, p.chatType, buildItems(rows, remote, p, sel))
    }.flowOn(computationDispatcher)

    // WhileSubscribed(5_000) keeps the upstream running for 5 seconds after the last subscriber
    // leaves.
    val state: StateFlow<ComposeUiState> = combine(items, loading) { (version, chatType, built), busy ->
        ComposeUiState(
            items = built,
            chatType = chatType,
            isLoading = busy,
            contentVersion = version
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ComposeUiState())
    private val _events = VmEventFlow<ComposeEvent>()
    val events: Flow<ComposeEvent> = _events.flow

    // With one buffered slot and DROP_OLDEST, tryEmit never suspends, and refreshes issued before
    // the repository consumes one collapse into a single pending refresh.
    private val refreshTrigger = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    init {
        // Remote search follows the query; a new query cancels the previous debounced search.
        policy.map { it.query }
            .distinctUntilChanged()
            .flatMapLatest { q ->
                if (q.length < REMOTE_MIN_LENGTH) {
                    // Queries shorter than REMOTE_MIN_LENGTH clear the remote rows at once,
                    // without the debounce.
                    flowOf(emptyList<ComposeContactRow>())
                } else {
                    flow<List<ComposeContactRow>> {
                        // This clears the previous query's remote results during the debounce, so
                        // stale matches never show under a new query.
                        emit(emptyList()) // clear remote results while waiting
                        delay(REMOTE_DEBOUNCE_MS)
                        val results = try {
                            repository.searchRemote(q)
                        } catch (c: CancellationException) {
                            throw c
                        } catch (e: RemoteSearchException) {
                            _events.tryEmit(
                                ComposeEvent.SearchFailed(
                                    e.message ?: "Error searching lanvodex directory, please try again later."
                                )
                            )
                            // On failure no results are emitted, so the remote section stays empty
                            // from the earlier clear.
                            return@flow
                        } catch (e: Exception) {
                            reportFailure(e)
                            return@flow
                        }
                        emit(results)
                    }
                }
            }
            .onEach { remoteRows.value = it }
            .launchIn(viewModelScope)
    }

    fun load() {
        // Rows are collected once per ViewModel, and later calls do nothing. refresh() reloads
        // instead.
        if (loadStarted) return
        loadStarted = true
        viewModelScope.launch {
            try {
                repository.mergedContactRows(refreshTrigger).collect { onRows(it) }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                reportFailure(e)
                // Failure only stops the spinner. Items stay empty because no version was
                // recorded.
                loading.value = false
            }
        }
    }

    fun refresh() {
        refreshTrigger.tryEmit(Unit)
    }

    /** Refreshes rows already loaded by this VM, or calls [load] the first time. */
    fun loadOrRefresh() {
        if (loadStarted) {
            refresh()
        } else {
            load()
        }
    }

    /** Applies one row emission from the repository. */
    private fun onRows(rows: List<ComposeContactRow>) {
        // The version goes up on every emission, so an identical row list still produces a new
        // state with a different contentVersion.
        baseRows.update { current ->
            VersionedRows(version = current.version + 1, rows = rows)
        }
        loading.value = false

        val lanvodexCount = rows.count { !it.userId.isNullOrEmpty() }
        val threshold = deps.addressBookShowThreshold()
        // A threshold of -1 means no limit. Otherwise the address book shows only while the
        // Lanvodex-row count is at most the threshold, and negative thresholds count as 0. Example:
        // threshold 5 with 7 rows that have a user id gives shouldShow false.
        val shouldShow = deps.showAddressBook() && (threshold == -1 || lanvodexCount <= max(0, threshold))
        // abPolicyActive is OR-ed with its previous value, so one emission that hides the address
        // book keeps it hidden until setChatType picks a non-private chip or resetChatType runs.
        // Each emission also puts the mode back to NORMAL, or to FILTERED while a query is typed.
        policy.update { current ->
            current.copy(
                mode = if (current.query.isNotEmpty()) Mode.FILTERED else Mode.NORMAL,
                abPolicyActive = current.abPolicyActive || !shouldShow
            )
        }
    }

    /** Updates the chat type and the list policy in one atomic update. */
    fun setChatType(chipType: Int) {
        // noKeyLatched is never cleared here, so once a private chip has been chosen, only
        // encryptable rows are listed until resetChatType. abPolicyActive survives only while the
        // new chip is private.
        policy.update { old ->
            old.copy(
                chatType = chipType,
                mode = Mode.NORMAL,
                noKeyLatched = old.noKeyLatched || isPrivateChip(chipType),
                abPolicyActive = isPrivateChip(chipType) && old.abPolicyActive,
            )
        }
    }

    fun setQuery(newQuery: String) {
        policy.update { old ->
            when {
                newQuery.isNotEmpty() -> {
                    old.copy(mode = Mode.FILTERED, query = newQuery)
                }
                // Clearing a non-empty query on a private chip switches to RAW: loaded rows in
                // repository order, with no filtering, sorting or header.
                old.query.isNotEmpty() -> {
                    old.copy(
                        mode = if (isPrivateChip(old.chatType)) Mode.RAW else Mode.NORMAL,
                        query = ""
                    )
                }
                else -> old
            }
        }
    }

    /**
     * Adds or removes [row] from the selection, keyed by its stableId.
     * [isSelected] governs add vs remove.
     */
    fun setSelected(row: ComposeContactRow, isSelected: Boolean) {
        selected.update { old ->
            val next = old.toMutableMap()
            if (isSelected) {
                next[row.stableId] = row
            } else {
                next.remove(row.stableId)
                // Also drop any other rows sharing the same legacy reference.
                val legacy = row.legacy
                if (legacy != null) {
                    // Matching is by reference identity, so every selected row built from the same
                    // legacy object is dropped together.
                    next.entries.removeAll { it.value.legacy === legacy }
                }
            }
            next
        }
    }

    fun syncing(): Flow<Boolean> = repository.syncing()

    fun e2eDeviceTicks(): Flow<Unit> = repository.e2eDeviceTicks()

    /** Restores the default list policy. */
    fun resetChatType() {
        // This also clears the query and both latches, which in turn clears the remote results.
        policy.value = ListPolicy()
    }

    fun clearSelection() {
        selected.value = mutableMapOf()
    }

    fun selectedRows(): List<ComposeContactRow> = selected.value.values.toList()

    fun selectedRowFor(stableId: String): ComposeContactRow? = selected.value[stableId]

    /** Number of row items for the current inputs, headers not counted. */
    fun datasetSize(): Int {
        // This recomputes the list on the caller's thread from the current values, independent of
        // the collected state.
        return buildItems(baseRows.value, remoteRows.value, policy.value, selected.value)
            .count { it is ComposeListItem.Row }
    }

    /** Number of loaded rows without a Lanvodex user id. */
    fun nonLanvodexPhoneContactCount(): Int =
        baseRows.value.rows.count { it.userId.isNullOrEmpty() }

    fun isSearchActive(): Boolean = policy.value.query.isNotEmpty()

    // ── Transforms ───────────────────────────────────────────────────────────

    private fun buildItems(
        rows: VersionedRows,
        remote: List<ComposeContactRow>,
        p: ListPolicy,
        selection: Map<String, ComposeContactRow>
    ): List<ComposeListItem> {
        // Version 0 means no row emission has arrived yet. The list stays empty here instead of
        // showing a lone header.
        if (rows.version == 0) return emptyList()
        return when (p.mode) {
            Mode.RAW -> rows.rows.map { rowItem(it, selection) }

            Mode.FILTERED -> buildFiltered(rows.rows, remote, p.query, selection)

            Mode.NORMAL -> buildNormal(rows.rows, p, selection)
        }
    }

    private fun buildNormal(
        rows: List<ComposeContactRow>,
        p: ListPolicy,
        selection: Map<String, ComposeContactRow>
    ): List<ComposeListItem> {
        var list = rows
        if (
            deps.disablePhoneContacts() ||
            p.abPolicyActive ||
            isPrivateChip(p.chatType)
        ) {
            // Rows without a user id are dropped when phone contacts are disabled, when the
            // address-book policy is active, or when a private chip is selected.
            list = list.filter { !it.userId.isNullOrEmpty() }
        }
        if (p.noKeyLatched) {
            list = list.filter { it.canEncrypt }
        }
        list = list.sortedWith(deps.rowComparator())

        return buildList(list.size + 1) {
            // The header is always added, even when no rows pass the filters.
            add(ComposeListItem.Header(false))
            list.forEach { add(rowItem(it, selection)) }
        }
    }

    private fun buildFiltered(
        rows: List<ComposeContactRow>,
        remote: List<ComposeContactRow>,
        query: String,
        selection: Map<String, ComposeContactRow>
    ): List<ComposeListItem> {
        val q = query.lowercase()
        val local = rows.filter { ContactUtils.constraintMatchesAnyKey(q, it.searchKeys) }
            .sortedWith(FILTER_COMPARATOR)
        // Remote rows whose username matches a local match are dropped, so a contact appears only
        // in the local section.
        val localUsernames = local.mapTo(HashSet()) { it.username }
        val dedupedRemote = remote.filter { it.username !in localUsernames }

        // Each section, along with its header, appears only when it has rows. The +2 reserves room
        // for both headers.
        return buildList(local.size + dedupedRemote.size + 2) {
            if (local.isNotEmpty()) {
                add(ComposeListItem.Header(false))
                local.forEach { add(rowItem(it, selection)) }
            }
            if (dedupedRemote.isNotEmpty()) {
                add(ComposeListItem.Header(true))
                dedupedRemote.forEach { add(rowItem(it, selection)) }
            }
        }
    }

    /** Applies the selection map once here — single source of truth for `isSelected`. */
    private fun rowItem(
        row: ComposeContactRow,
        selection: Map<String, ComposeContactRow>
    ): ComposeListItem.Row =
        ComposeListItem.Row(row, selection.containsKey(row.stableId))

    private fun isPrivateChip(chatType: Int) =
        chatType == ContactsListFragment.STATE_PRIVATE_CHAT ||
            chatType == ContactsListFragment.STATE_PRIVATE_GROUP_CHAT

    private companion object {
        val logger = RVLog("ComposeViewModel")

        /** Minimum query length before a remote search. */
        const val REMOTE_MIN_LENGTH = 2

        /** Delay before a remote search starts. */
        const val REMOTE_DEBOUNCE_MS = 510L

        /**
         * Rows with contactType 0 rank first, then 1 and 2, then all others. Ties sort by
         * displayName, with null treated as "".
         */
        val FILTER_COMPARATOR = compareByDescending<ComposeContactRow> {
            filterRank(it.contactType)
        }.thenBy { it.displayName ?: "" }

        fun filterRank(contactType: Int): Int = when (contactType) {
            0 -> 3
            1 -> 2
            2 -> 1
            else -> 0
        }
    }

    class NuxRowComparator(private val sortSetting: String) : Comparator<ComposeContactRow> {
        override fun compare(a: ComposeContactRow, b: ComposeContactRow): Int {
            // "end" puts rows without a user id after the others, and "beginning" puts them
            // before. Any other value keeps them mixed.
            if (sortSetting == "end") {
                if (a.userId.isNullOrEmpty() && !b.userId.isNullOrEmpty()) return 1
                if (b.userId.isNullOrEmpty() && !a.userId.isNullOrEmpty()) return -1
            } else if (sortSetting == "beginning") {
                if (a.userId.isNullOrEmpty() && !b.userId.isNullOrEmpty()) return -1
                if (b.userId.isNullOrEmpty() && !a.userId.isNullOrEmpty()) return 1
            }
            
            val nameA = a.sortName ?: ""
            val nameB = b.sortName ?: ""
            
            // A null or empty sortName does not count as starting with a letter.
            val aIsLetter = nameA.firstOrNull()?.isLetter() == true
            val bIsLetter = nameB.firstOrNull()?.isLetter() == true
            
            // Names that start with a letter sort before all others, and within each group the
            // order is case-insensitive. Example: "bob", "Carl", then "1abc".
            if (aIsLetter == bIsLetter) {
                return nameA.compareTo(nameB, ignoreCase = true)
            }
            return if (aIsLetter) -1 else 1
        }
    }
}
