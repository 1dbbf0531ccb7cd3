package com.norvibex.lanvodex.Profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.Profile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the Friends screen. Loads the friend profiles through
 * [FriendsActivityRepository] and exposes the mapped rows as [state].
 */
class FriendsViewModel @JvmOverloads constructor(
    private val repository: FriendsActivityRepository = ControllerFriendsActivityRepository(),
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) },
) : ViewModel() {

    /**
     * The loaded friend profiles. Null until a [load] completes; this is what
     * [refresh] re-maps.
     */
    private var loadedProfiles: List<Profile>? = null

    /**
     * The [FriendRow] list shown by the Friends screen.
     */
    data class FriendsUiState(
        val rows: List<FriendRow> = emptyList(),
        val isLoading: Boolean = true,
    )

    private val _state = MutableStateFlow(FriendsUiState())
    val state: StateFlow<FriendsUiState> = _state.asStateFlow()

    /**
     * Guards [load] so it runs only once.
     */
    private var loadStarted = false

    /**
     * Loads the profiles for [friendIds] and maps them to rows. On failure the
     * error is reported and the list is left empty.
     */
    fun load(friendIds: List<String>) {
        // The flag is set before the coroutine starts, so later calls are ignored even with
        // different ids or after a failed load; nothing retries.
        if (loadStarted) return
        loadStarted = true
        viewModelScope.launch {
            val rows = try {
                val ready = repository.loadFriendProfiles(friendIds)
                loadedProfiles = ready
                repository.mapRows(ready)
            } catch (e: Exception) {
                reportFailure(e)
                // Empty rather than null, so a later refresh still runs, mapping an empty list.
                loadedProfiles = emptyList()
                emptyList()
            }
            // Reached on success and on failure alike, so loading ends either way.
            _state.update { it.copy(rows = rows, isLoading = false) }
        }
    }

    /**
     * Re-derives [FriendsUiState.rows] from the already-loaded profiles.
     * No-op before the first [load].
     */
    fun refresh() {
        val profiles = loadedProfiles ?: return
        viewModelScope.launch {
            val rows = try {
                repository.mapRows(profiles)
            } catch (e: Exception) {
                reportFailure(e)
                // A failed re-map keeps the previous rows on screen instead of clearing them.
                return@launch
            }
            _state.update { it.copy(rows = rows) }
        }
    }

    private companion object {
        val logger = RVLog("FriendsViewModel")
    }
}
