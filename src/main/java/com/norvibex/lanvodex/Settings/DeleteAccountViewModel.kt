/*
 * Fetches the user's profile once at construction and runs account deletion on viewModelScope. The
 * deleting flag acts as a guard against repeated calls. The outcome of each attempt goes to events
 * as one DeleteAccountResult. The screen collects myProfile, deleting and events.
 */
package com.norvibex.lanvodex.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * View-model for the delete-account screen. Loads the user's profile
 * into [myProfile] and reports the outcome of [deleteAccount] through
 * [events].
 */
class DeleteAccountViewModel @JvmOverloads constructor(
    private val repository: DeleteAccountRepository = ControllerDeleteAccountRepository(),
) : ViewModel() {

    /**
     * Stays null until fetchMyProfile returns, and remains null if the repository finds no
     * profile.
     */
    private val _myProfile = MutableStateFlow<Profile?>(null)
    val myProfile: StateFlow<Profile?> = _myProfile

    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting

    private val _events = VmEventFlow<DeleteAccountResult>()
    val events: Flow<DeleteAccountResult> = _events.flow

    init {
        viewModelScope.launch {
            _myProfile.value = repository.fetchMyProfile()
        }
    }

    /**
     * Starts the account deletion. Ignored while a delete is already
     * in flight.
     */
    fun deleteAccount() {
        if (_deleting.value) return
        // Set before launching, so a second call made before the coroutine starts is already
        // rejected by the check above.
        _deleting.value = true
        viewModelScope.launch {
            try {
                val result = repository.deleteAccount()
                _events.tryEmit(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _events.tryEmit(DeleteAccountResult.Error)
            } finally {
                // Runs on success, error and cancellation alike, so the flag always clears and a
                // later attempt is possible.
                _deleting.value = false
            }
        }
    }
}
