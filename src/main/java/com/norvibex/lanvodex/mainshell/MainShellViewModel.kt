package com.norvibex.lanvodex.mainshell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.contacts.Profile
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * State holder for the main shell.
 *
 * Every external data source the shell needs flows through
 * [MainShellRepository]; the ViewModel only carries state. The default
 * repository is [ControllerMainShellRepository].
 */
class MainShellViewModel @JvmOverloads constructor(
    private val repository: MainShellRepository = ControllerMainShellRepository(),
) : ViewModel() {

    // Own profile, populated from the repository's self-profile Flow.
    private val _myProfile = MutableStateFlow<Profile?>(null)
    val myProfile: StateFlow<Profile?> = _myProfile

    // Pro-badge ticks passed straight through from the repository.
    val proBadgeTicks: Flow<Unit> = repository.proBadgeTicks()

    // Connectivity-banner state.
    private val _bannerState = MutableStateFlow(BannerState.HIDDEN)
    val bannerState: StateFlow<BannerState> = _bannerState

    /**
     * Holds only the latest banner lookup; each non-empty event replaces it.
     */
    private var bannerJob: Job? = null

    init {
        viewModelScope.launch {
            // Collection lasts until viewModelScope is cancelled when the ViewModel is cleared;
            // each emission replaces the held profile, null included.
            repository.myProfile().collect { _myProfile.value = it }
        }
    }

    /** Requests a refresh of the own profile from the repository. */
    fun refreshMyProfile() {
        repository.refreshMyProfile()
    }

    /**
     * Handles a connectivity event:
     *
     *  - Cancel any in-flight banner Job so a stale result from the
     *    previous event can't overwrite the new state.
     *  - If [message] is non-empty, launch a Job that queries
     *    [MainShellRepository.unsentMessageCount] and writes a
     *    [BannerState] with (message, count, show).
     *  - Otherwise hide the banner.
     */
    fun onConnectivity(
        message: String?,
        show: Boolean,
    ) {
        // Cancel before the empty check, so a count lookup still pending from an earlier event
        // can't re-show the banner after it has been hidden.
        bannerJob?.cancel()
        if (message.isNullOrEmpty()) {
            _bannerState.value = BannerState.HIDDEN
            return
        }
        bannerJob = viewModelScope.launch {
            // If a newer event cancels this job while suspended here, the state write below never
            // runs.
            val unsent = repository.unsentMessageCount()
            _bannerState.value = BannerState(
                message,
                unsent,
                show,
            )
        }
    }

}
