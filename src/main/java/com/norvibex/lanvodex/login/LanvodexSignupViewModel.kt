/*
 * Exposes whether signup is allowed by reading connectivity signals from a login-signals
 * repository and keeping only their up/down state. The stream passes through retryResilient and is
 * shared while collected, with no replay, so a new collector sees nothing until the next
 * connectivity change.
 */
package com.norvibex.lanvodex.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.System.retryResilient
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

class LanvodexSignupViewModel @JvmOverloads constructor(
    repository: LoginSignalsRepository = BrokerLoginSignalsRepository(),
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) }
) : ViewModel() {

    // Signup is possible only while network connectivity is up
    val signupButtonEnabled: Flow<Boolean> = repository.signals(setOf("network connectivity"))
        .filterIsInstance<LoginSignal.ConnectivityChanged>()
        .map { it.isUp }
        .retryResilient(logger, reportFailure)
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(), 0)

    private companion object {
        // The companion holds the logger so the constructor's default failure handler can use it.
        val logger = RVLog("LanvodexSignupViewModel")
    }
}
