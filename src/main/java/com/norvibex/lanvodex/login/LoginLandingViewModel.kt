package com.norvibex.lanvodex.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.System.retryResilient
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn

/**
 * Owns the login landing screen. Subscribes to login-related
 * signals and exposes:
 *
 *  • [events] – one-shot UI nudges (load-libs failed → show corrupted
 *    install dialog; forced upgrade → show upgrade dialog with its data).
 *  • [loginButtonEnabled] – shared mirror of connectivity, so the
 *    Log-in button follows the device's network state.
 */
class LoginLandingViewModel @JvmOverloads constructor(
    repository: LoginSignalsRepository = BrokerLoginSignalsRepository(),
    private val reportFailure: (Exception) -> Unit = { e ->
        Utils.handleException(logger, e)
    }
) : ViewModel() {

    // Declared above loginButtonEnabled so it is set before that initializer builds the flow that
    // emits into it.
    private val _events = VmEventFlow<LoginLandingEvent>()
    /** Hot stream of one-shot UI events. Backed by a [VmEventFlow]. */
    val events: Flow<LoginLandingEvent> = _events.flow

    /**
     * Shared [Flow] of the "enable login button" state. Emits `true`
     * when connectivity is up and `false` when it drops. Wrapped in
     * retryResilient so a transient exception doesn't permanently
     * lock the button in a single state.
     */
    val loginButtonEnabled: Flow<Boolean> = repository.signals(
            setOf(
                "load libs failed",
                "forced_upgrade",
                "network connectivity"
            )
        ).onEach { signal ->
            when (signal) {
                // These dialogs fire only while something collects loginButtonEnabled, because the
                // whole signal stream is started by its shareIn with WhileSubscribed. Other
                // signals, such as ReferrerPublished, fall through here and are then dropped by
                // the filter.
                LoginSignal.LoadLibsFailed ->
                    _events.tryEmit(LoginLandingEvent.ShowCorruptedInstall)

                is LoginSignal.ForceUpgrade ->
                    _events.tryEmit(LoginLandingEvent.ShowForceUpgrade(signal.data))

                else -> Unit
            }
        }.filterIsInstance<LoginSignal.ConnectivityChanged>()
            .map { it.isUp }
        .retryResilient(
        logger = logger,
        reportFailure = reportFailure
    ).shareIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(),
        replay = 0
    )

    // The logger must live here, not on the instance, because the default reportFailure argument
    // uses it before the instance exists.
    private companion object {
        private val logger = RVLog("LoginLandingViewModel")
    }
}
