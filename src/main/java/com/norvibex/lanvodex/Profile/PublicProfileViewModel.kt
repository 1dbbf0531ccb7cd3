package com.norvibex.lanvodex.Profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * View model for the public profile screen.
 *
 * - [state] follows [repository] timeline rows for the thread passed to [start];
 *   a new thread id switches to that thread's rows.
 * - [profileByUsernameEvents] carries the results of [fetchProfileByUsername].
 */
class PublicProfileViewModel @JvmOverloads constructor(
    private val repository: PublicProfileRepository = ControllerPublicProfileRepository(),
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) },
) : ViewModel() {

    // Kept in the companion so the default reportFailure can use the logger from the constructor.
    private companion object {
        val logger: RVLog = RVLog("PublicProfileViewModel")
    }

    /** Current thread id. `null` until [start] is called. */
    private val threadId = MutableStateFlow<String?>(null)

    // Each thread id is mapped to the repository's rows, wrapped in a loaded UI state.
    val state: StateFlow<PublicProfileUiState> = threadId
        .filterNotNull()
        .flatMapLatest { id ->
            repository.timelineRows(id).map { rows -> PublicProfileUiState(rows = rows, isLoading = false) }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(0L),
            PublicProfileUiState(),
        )

    /**
     * Usernames with an in-flight [fetchProfileByUsername] call; a repeated request
     * for one of them is skipped until its result is collected.
     */
    private val pendingUsernames: MutableSet<String> = mutableSetOf()

    // Each result carries its username so the collecting side can clear that name from
    // pendingUsernames before passing the result on.
    private val _profileByUsernameEvents = VmEventFlow<Pair<String, ProfileByUsernameResult>>()

    /**
     * Event flow for profile-by-username results. Collecting a result clears the
     * username from the in-flight set.
     */
    val profileByUsernameEvents: Flow<ProfileByUsernameResult> = _profileByUsernameEvents.flow
        .map { (username, result) ->
            pendingUsernames.remove(username)
            result
        }

    /** Open the profile screen for [threadId]. */
    fun start(threadId: String) {
        // Setting the same id again emits nothing, since a StateFlow ignores equal values. A
        // different id makes flatMapLatest cancel the previous thread's rows.
        this.threadId.value = threadId
    }

    /**
     * Fetch a profile record by username. The result is emitted on
     * [profileByUsernameEvents] when the request completes.
     *
     * @param username the username to fetch
     */
    fun fetchProfileByUsername(username: String) {
        // A username stays in pendingUsernames until its result passes through
        // profileByUsernameEvents, so while nothing collects that flow, repeated requests for it
        // are skipped.
        if (!pendingUsernames.add(username)) return  // already in flight
        viewModelScope.launch {
            val profile = try {
                repository.fetchProfileByUsername(username)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure is reported here and then treated like a missing username, so
                // collectors see NotFound either way.
                reportFailure(e)
                null
            }
            val result = if (profile != null) ProfileByUsernameResult.Found(profile) else ProfileByUsernameResult.NotFound
            _profileByUsernameEvents.tryEmit(username to result)
        }
    }

    /**
     * UI state surfaced to the profile screen.
     *
     * @property rows timeline rows for the thread.
     * @property isLoading true until the first emission from the repository.
     */
    data class PublicProfileUiState(
        val rows: List<TimelineMessageRow> = emptyList(),
        val isLoading: Boolean = true,
    )
}
