package com.norvibex.lanvodex.Profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns EditProfile's state and save orchestration: username checks, the username change and the
 * profile save. Results are emitted as one-shot [EditProfileEvent]s; `isSaving` is true while a
 * save is running.
 */
class EditProfileViewModel @JvmOverloads constructor(
    private val repository: EditProfileRepository = ControllerEditProfileRepository(),
    private val reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
) : ViewModel() {

    // Starts idle; isSaving is the only state held here, and results are sent as events.
    data class EditProfileUiState(val isSaving: Boolean = false)

    private val _state = MutableStateFlow(EditProfileUiState())
    val state: StateFlow<EditProfileUiState> = _state.asStateFlow()

    private val _events = VmEventFlow<EditProfileEvent>()
    val events: Flow<EditProfileEvent> = _events.flow

    /** Username changed: check availability. Emits [EditProfileEvent.UsernameRejected] on
     * taken/failed; on available emits nothing. */
    fun checkUsername(username: String, origUsername: String) {
        viewModelScope.launch {
            try {
                when (repository.checkUsername(username)) {
                    // No event means the username was accepted; only a rejection is emitted.
                    UsernameCheckResult.Available -> Unit
                    UsernameCheckResult.Taken -> _events.tryEmit(EditProfileEvent.UsernameRejected(origUsername, taken = true))
                    UsernameCheckResult.Failed -> _events.tryEmit(EditProfileEvent.UsernameRejected(origUsername, taken = false))
                }
            } catch (e: Exception) {
                reportFailure(e)
                // An exception counts as a failure that is not a taken name; origUsername is
                // passed back with the rejection.
                _events.tryEmit(EditProfileEvent.UsernameRejected(origUsername, taken = false))
            }
        }
    }

    /** Save the profile without changing the username. */
    fun save(fields: EditProfileFields, geoTag: JSONObject?) {
        viewModelScope.launch { doSave(fields, geoTag) }
    }

    /** Set the new username first, then save. A taken/failed set emits a
     * [EditProfileEvent.UsernameRejected]; a successful set proceeds to the save. */
    fun saveWithNewUsername(userId: String, origUsername: String, fields: EditProfileFields, geoTag: JSONObject?) {
        viewModelScope.launch {
            // doSave catches its own exceptions, so this catch only sees failures from
            // setUsername; those are handled like a Failed result.
            try {
                when (repository.setUsername(userId, fields.username)) {
                    // The profile is written only after the new username is set; Taken or Failed
                    // skip the save entirely.
                    SetUsernameResult.Set -> doSave(fields, geoTag)
                    SetUsernameResult.Taken -> _events.tryEmit(EditProfileEvent.UsernameRejected(origUsername, taken = true))
                    SetUsernameResult.Failed -> _events.tryEmit(EditProfileEvent.UsernameRejected(origUsername, taken = false))
                }
            } catch (e: Exception) {
                reportFailure(e)
                _events.tryEmit(EditProfileEvent.UsernameRejected(origUsername, taken = false))
            }
        }
    }

    /** The save write; `isSaving` is set for its duration. */
    private suspend fun doSave(fields: EditProfileFields, geoTag: JSONObject?) {
        // Set before the repository call so the state shows saving while the write is in flight.
        _state.update { it.copy(isSaving = true) }
        try {
            when (val result = repository.saveProfile(fields, geoTag)) {
                is SaveResult.Saved -> { _events.tryEmit(EditProfileEvent.Saved); Unit }
                is SaveResult.EmailInUse -> _events.tryEmit(EditProfileEvent.EmailRejected(result.serverMessage))
                is SaveResult.Failed -> _events.tryEmit(EditProfileEvent.SaveFailed)
            }
        } catch (e: Exception) {
            reportFailure(e)
            _events.tryEmit(EditProfileEvent.SaveFailed)
        } finally {
            // Runs on every exit, including a thrown exception, so isSaving is reset once the save
            // ends.
            _state.update { it.copy(isSaving = false) }
        }
    }

    private companion object { val logger = RVLog("EditProfileViewModel") }
}
