package com.norvibex.lanvodex.LanvodexSignal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the safety-number rows for a group thread. `participants` is copied
 * once at construction; missing profiles are requested right away and rows
 * are updated from the repository's flow for the lifetime of the ViewModel.
 */
class GroupSafetyNumberViewModel @JvmOverloads constructor(
    threadId: String,
    initialParticipants: List<String>,
    private val repository: GroupSafetyNumberRepository = ControllerGroupSafetyNumberRepository(),
) : ViewModel() {

    /**
     * This copy keeps later changes to the caller's list from affecting the rows or the query.
     */
    private val participants: List<String> = initialParticipants.toList()

    /**
     * Until the first emission, every participant appears as a regular row.
     */
    private val _rows = MutableStateFlow(GroupSafetyRows(participants, emptyMap()))
    val rows: StateFlow<GroupSafetyRows> = _rows

    init {
        // Profiles are requested only once, at construction.
        repository.fetchMissingProfiles(participants)
        // Collection ends when viewModelScope is cancelled on clear.
        viewModelScope.launch {
            repository.safetyRows(threadId, participants).collect { _rows.value = it }
        }
    }
}
