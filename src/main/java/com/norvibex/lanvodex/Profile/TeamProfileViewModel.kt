/*
 * Turns a team id into UI state holding that team's member rows. Until start sets an id, state
 * keeps its loading default; each new id switches to that team's repository stream and drops the
 * old one.
 */
package com.norvibex.lanvodex.Profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class TeamProfileViewModel @JvmOverloads constructor(
    private val repository: TeamProfileRepository = ControllerTeamProfileRepository()
) : ViewModel() {

    data class TeamProfileUiState(
        val rows: List<TeamMemberRow> = emptyList(),
        val isLoading: Boolean = true
    )

    private val teamId = MutableStateFlow<String?>(null)

    /**
     * After an id change the previous rows stay shown until the new stream emits, and isLoading
     * never returns to true.
     */
    val state: StateFlow<TeamProfileUiState> =
        teamId
            .filterNotNull()
            .flatMapLatest { id ->
                repository.memberRows(id).map { rows ->
                    TeamProfileUiState(rows = rows, isLoading = false)
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = TeamProfileUiState()
            )

    /**
     * Passing the current id again does nothing, since a StateFlow ignores equal values.
     */
    fun start(teamId: String) {
        this.teamId.value = teamId
    }
}
