package com.norvibex.lanvodex.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the invite-members dialog. It builds [state] with a **pure**
 * `combine(...).flowOn(computationDispatcher)` chain (no state written inside the combine).
 * Failures are surfaced via [reportFailure] (default → [Utils.handleException]). [onRows] is the
 * **single** writer of [rows] from repository emissions; the combine chain only *reads* rows.
 *
 * Each repository emission replaces the whole base row list in a single `rows.value` write inside
 * [onRows], and all display derivation (filter + effective destinations + selection) happens in
 * **one** `combine` → one `stateIn` value.
 *
 * [load] collects the repository's reactive [InviteMembersRepository.inviteRows] flow, which is
 * re-triggered by [refresh].
 *
 * The default invitee destination for a contact is its preferred phone/email; a [ChosenDest]
 * overrides it. Selection and chosen destinations are cleared whenever the underlying row list
 * changes ([onRows] resets [selectedIds] + [chosen]).
 *
 * Select-all: a contact with a phone is selected; a contact with several phones but no effective
 * phone gets its first phone stamped as [ChosenDest] and is selected; otherwise the same is done
 * for email.
 *
 * [selectAll]/[deselectAll] only memoize the current toggle mode for the button label.
 */
class InviteMembersViewModel @JvmOverloads constructor(
    private val repository: InviteMembersRepository =
        ControllerInviteMembersRepository(),
    // Dispatcher the state derivation (filtering + item mapping) runs on.
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    // How a caught failure is surfaced. Default → [Utils.handleException] with the class logger;
    // a test can inject a lambda to assert that it was called.
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) },
) : ViewModel() {

    private companion object {
        val logger = RVLog("InviteMembersViewModel")
    }

    /** A per-contact override of the phone and/or email to invite. */
    data class ChosenDest(val phone: String? = null, val email: String? = null)

    /** One displayed row with its selection flag and the destinations that would be invited. */
    data class InviteListItem(
        val row: InviteContactRow,
        val isSelected: Boolean,
        val effectivePhone: String?,
        val effectiveEmail: String?,
    )

    /** Everything the dialog paints: filtered rows + selection count + total row count. */
    data class InviteMembersUiState(
        val items: List<InviteListItem> = emptyList(),
        val selectedCount: Int = 0,
        val baseRowCount: Int = 0,
        val queryActive: Boolean = false,
        val isLoading: Boolean = true,
    )

    // ---- Base data (only ever published whole, from [onRows]) --------------------------------
    private val rows = MutableStateFlow<List<InviteContactRow>>(emptyList())

    // ---- Presentation/edit state (user-mutated) -----------------------------------------------
    private val query = MutableStateFlow("")
    // The set is always replaced whole and never mutated in place. An in-place change would not be
    // seen by StateFlow or the combine.
    private val selectedIds = MutableStateFlow<Set<String>>(mutableSetOf())
    private val chosen = MutableStateFlow<Map<String, ChosenDest>>(emptyMap())
    private var bulkToggleDeselect = false
    private var selectAllMode = false

    /** True until the first row list arrives or loading fails. */
    private val loading = MutableStateFlow(true)

    /**
     * A **pure** combine of the base rows and the user-mutated state flows (search, selection,
     * per-contact chosen destinations, loading). It only reads these flows; it never writes them.
     * All filtering + effective-destination derivation is one combine → one stateIn value.
     */
    val state: StateFlow<InviteMembersUiState> =
        combine(rows, query, selectedIds, chosen, loading) { base, q, sel, ch, isLoading ->
            val filtered = InviteContactsFilter.filter(base, q)
            val items = filtered.map { row ->
                InviteListItem(
                    row = row,
                    isSelected = row.stableId in sel,
                    effectivePhone = effectivePhone(row, ch),
                    effectiveEmail = effectiveEmail(row, ch),
                )
            }
            // selectedCount counts every selected id, including rows hidden by the current query.
            // baseRowCount is the unfiltered total.
            InviteMembersUiState(
                items = items,
                selectedCount = sel.size,
                baseRowCount = base.size,
                queryActive = q.isNotEmpty(),
                isLoading = isLoading,
            )
        }.flowOn(computationDispatcher)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000L),
                InviteMembersUiState(),
            )

    /** Refresh signals passed to the repository flow; only the latest pending one is kept. */
    private val refreshTrigger = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // ---- Lifecycle -----------------------------------------------------------------------

    /** Guards [load] so the repository flow is collected only once. */
    private var loadStarted = false

    /**
     * Subscribes to the repository's reactive invite-rows flow for the base row list. Later
     * emissions follow [refresh] signals. Subsequent calls do nothing. Call [resetForNewScreen]
     * to clear selection between openings.
     *
     * Failures other than cancellation are forwarded to [reportFailure] and end the loading state.
     */
    fun load() {
        if (loadStarted) return
        // Set before launching so that a second call made before the first emission still returns
        // early.
        loadStarted = true
        viewModelScope.launch {
            try {
                // Each emission is one whole base row list; [onRows] assigns it in one write.
                repository.inviteRows(refreshTrigger).collect { onRows(it) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope ends the collection
                // without being reported as a failure or touching the loading flag.
                throw e
            } catch (e: Exception) {
                reportFailure(e)
                // Without this the dialog would stay in its loading state forever after a failed
                // collection, because only onRows clears it otherwise.
                loading.value = false
            }
        }
    }

    // Any select or setChosen calls made before a new row list arrives are discarded here.
    private fun onRows(list: List<InviteContactRow>) {
        // One row-list write → one recomputed `state` value. Selection and chosen destinations
        // from the previous list are dropped.
        rows.value = list
        // Writing a set equal to the current one is conflated by StateFlow and causes no extra
        // emission.
        selectedIds.value = mutableSetOf()
        chosen.value = emptyMap()
        loading.value = false
    }

    /** Signals the repository flow to emit a fresh row list. */
    fun refresh() { refreshTrigger.tryEmit(Unit) }

    /** [load] if it has not started yet, else [refresh]. */
    fun loadOrRefresh() {
        // Before the first load, a refresh signal would have no collector and only be buffered, so
        // load is started instead.
        if (!loadStarted) load() else refresh()
    }

    // ---- User actions --------------------------------------------------------------------

    fun setQuery(newQuery: String) { query.value = newQuery }

    // update retries on concurrent writes. Adding an id that is already present leaves the set
    // equal, so nothing is re-emitted.
    fun select(stableId: String) { selectedIds.update { it + stableId } }
    fun deselect(stableId: String) { selectedIds.update { it - stableId } }
    fun isSelected(stableId: String): Boolean = stableId in selectedIds.value

    /**
     * Select every bulk-invitable contact: one with an effective phone; else one with several
     * phones, using its first number as [ChosenDest]; else one with an effective email; else one
     * with several emails, using its first email as [ChosenDest]. Memoizes toggle mode for the
     * button label.
     */
    fun selectAll() {
        // Both maps are built as copies and published only after the loop, so state never sees a
        // partly applied select-all.
        val chosenNext = HashMap(chosen.value)
        val selNext = selectedIds.value.toMutableSet()
        for (row in rows.value) {
            when {
                // Branch order sets the priority: an effective phone wins, then a multi-phone
                // contact, then email. A contact with exactly one phone list entry but no
                // effective phone falls through to the email checks. A contact matching no branch
                // stays unselected.
                effectivePhone(row, chosenNext)?.isNotEmpty() == true -> selNext += row.stableId
                row.phoneList.size > 1 -> {
                    // For example, phoneList ["111", "222"] with no preferred or chosen phone gets
                    // phone "111". copy keeps any email override already chosen for that contact.
                    chosenNext[row.stableId] = (chosenNext[row.stableId] ?: ChosenDest()).copy(phone = row.phoneList[0])
                    selNext += row.stableId
                }
                // This is reached only when the contact has no effective phone and at most one
                // entry in phoneList.
                effectiveEmail(row, chosenNext)?.isNotEmpty() == true -> selNext += row.stableId
                row.emailList.size > 1 -> {
                    chosenNext[row.stableId] = (chosenNext[row.stableId] ?: ChosenDest()).copy(email = row.emailList[0])
                    selNext += row.stableId
                }
            }
        }
        // These are two separate writes. A collector can briefly see the new chosen destinations
        // with the old selection.
        chosen.value = chosenNext
        selectedIds.value = selNext
        selectAllMode = true
        bulkToggleDeselect = true
    }

    // Chosen destinations stamped by selectAll are kept, so a later reselect of that contact still
    // invites the stamped phone or email.
    fun deselectAll() {
        selectedIds.value = mutableSetOf()
        selectAllMode = false
        bulkToggleDeselect = false
    }

    /** Override which phone is invited for one contact. */
    fun setChosenPhone(stableId: String, phone: String) {
        // copy keeps the email half of an existing override, and setChosenEmail likewise keeps the
        // phone half.
        chosen.update { it + (stableId to (it[stableId] ?: ChosenDest()).copy(phone = phone)) }
    }

    /** Override which email is invited for one contact. */
    fun setChosenEmail(stableId: String, email: String) {
        chosen.update { it + (stableId to (it[stableId] ?: ChosenDest()).copy(email = email)) }
    }

    /** Reset selection/dest/query when the dialog opens. */
    fun resetForNewScreen() {
        selectedIds.value = mutableSetOf()
        chosen.value = emptyMap()
        query.value = ""
        selectAllMode = false
        bulkToggleDeselect = false
    }

    /**
     * The bulk payload for the current selection: one [InviteContactRow] per selected contact whose
     * [InviteContactRow.preferredPhone]/[InviteContactRow.preferredEmail] are overridden by the
     * chosen destination where one exists. The row's legacy value is carried over.
     */
    fun selectedInviteRows(): List<InviteContactRow> {
        val byId = rows.value.associateBy { it.stableId }
        val dest = chosen.value
        // Selected ids with no matching row in the current list are dropped, so the payload can be
        // shorter than selectedCount().
        return selectedIds.value.mapNotNull { id ->
            val base = byId[id] ?: return@mapNotNull null
            base.copy(
                preferredPhone = effectivePhone(base, dest),
                preferredEmail = effectiveEmail(base, dest),
            ).also { it.legacy = base.legacy }
        }
    }

    /** `true` after [selectAll] until [deselectAll] or [resetForNewScreen]. */
    fun isSelectAllMode(): Boolean = selectAllMode

    /** UI label for the bulk-toggle row button (select all vs deselect all). */
    fun bulkToggleShowsDeselect(): Boolean = bulkToggleDeselect

    fun selectedCount(): Int = selectedIds.value.size

    // ---- Internals -----------------------------------------------------------------------

    /** [ChosenDest.phone] (override) else the row's preferred phone, else null. */
    private fun effectivePhone(row: InviteContactRow, map: Map<String, ChosenDest>): String? =
        map[row.stableId]?.phone ?: row.preferredPhone

    /** [ChosenDest.email] (override) else the row's preferred email, else null. */
    private fun effectiveEmail(row: InviteContactRow, map: Map<String, ChosenDest>): String? =
        map[row.stableId]?.email ?: row.preferredEmail
}
