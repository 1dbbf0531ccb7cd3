/*
 * Holds the state and one-shot events for the username-edit screen. load fills the cached profile
 * once. saveUsername checks availability, sets the username, then writes the profile held in
 * state, switching isChecking and isSaving around each phase. Repository exceptions go to
 * reportFailure and become events instead of propagating. Both methods launch on viewModelScope,
 * so their work is cancelled when the ViewModel is cleared.
 */
package com.norvibex.lanvodex.Profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the username-edit flow. The screen collects [state],
 * pushes user input back via [load] and [saveUsername], and collects
 * one-shot [events].
 */
class YourProfileViewModel @JvmOverloads constructor(
    private val repository: YourProfileRepository = ControllerYourProfileRepository(),
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger,e) },
) : ViewModel() {

    // Within one saveUsername call, isChecking is cleared before isSaving is set, so the two are
    // never true together there.
    data class YourProfileUiState(
        val profile: Profile? = null,
        val isChecking: Boolean = false,
        val isSaving: Boolean = false
    )

    private val _state = MutableStateFlow(YourProfileUiState())
    val state: StateFlow<YourProfileUiState> = _state.asStateFlow()

    private val _events = VmEventFlow<YourProfileEvent>()
    val events: Flow<YourProfileEvent> = _events.flow

    // This is set before the coroutine starts, so a second call returns early while the first is
    // still fetching, and a failed fetch is never retried.
    private var loadStarted = false

    /**
     * Pulls the cached self-profile. Idempotent — repeat calls within the
     * same VM instance are no-ops.
     */
    fun load(userId: String) {
        if (loadStarted) return
        loadStarted = true
        viewModelScope.launch {
            val cached = try {
                repository.loadMyProfile(userId)
            } catch (e: Exception) {
                reportFailure(e)
                null
            }
            if (cached != null) {
                _state.update { it.copy(profile = cached) }
            }
        }
    }

    /**
     * Runs the availability check, the username set and the profile write
     * in sequence. Emits the matching [YourProfileEvent] at each terminal
     * edge.
     */
    fun saveUsername(newUsername: String, userId: String) {
        viewModelScope.launch {
            _state.update { it.copy(isChecking = true) }
            val avail = try {
                repository.checkUsernameAvailable(newUsername)
            } catch (e: Exception) {
                reportFailure(e)
                // Mapping exceptions to Error(-1) sends them down the same CheckFailed branch as
                // an Error returned by the repository.
                UsernameCheck.Error(-1)
            } finally {
                _state.update { it.copy(isChecking = false) }
            }
            // Only Available falls through to the save phase; Taken and Error emit an event and
            // end the coroutine.
            when (avail) {
                is UsernameCheck.Available -> {}
                is UsernameCheck.Taken -> {
                    _events.tryEmit(YourProfileEvent.UsernameTaken)
                    return@launch
                }
                is UsernameCheck.Error -> {
                    _events.tryEmit(YourProfileEvent.CheckFailed)
                    return@launch
                }
            }
            _state.update { it.copy(isSaving = true) }
            try {
                val result = repository.setMyUsername(newUsername, userId)
                when (result) {
                    is SetUsernameResult.Set -> {
                        val current = _state.value.profile
                        // This writes the profile already in state, which load supplied. If state
                        // has no profile, the && skips persistProfile and SaveFailed is emitted
                        // even though setMyUsername returned Set.
                        val persisted = current != null && repository.persistProfile(current)
                        if (persisted) {
                            _events.tryEmit(YourProfileEvent.Saved)
                        } else {
                            _events.tryEmit(YourProfileEvent.SaveFailed)
                        }
                    }
                    is SetUsernameResult.Taken ->
                        _events.tryEmit(YourProfileEvent.UsernameTaken)
                    is SetUsernameResult.Failed ->
                        _events.tryEmit(YourProfileEvent.SaveFailed)
                }
            } catch (e: Exception) {
                reportFailure(e)
                _events.tryEmit(YourProfileEvent.SaveFailed)
            } finally {
                _state.update { it.copy(isSaving = false) }
            }
        }
    }
    private companion object {
        /**
         * Used only by the default reportFailure in the constructor.
         */
        val logger = RVLog("YourProfileViewModel")
    }
}
