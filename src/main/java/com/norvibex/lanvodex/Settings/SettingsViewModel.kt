/*
 * Exposes the user's pro status as a StateFlow for settings screens. Each tick from the injected
 * flow re-runs the injected query, and the latest answer is held while anyone collects. The
 * constructor accepts both the tick source and the query; by default they listen for the
 * upgrade_pro event and read the application instance.
 */
package com.norvibex.lanvodex.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SettingsViewModel @JvmOverloads constructor(
    // By default, pro status is re-queried whenever an "upgrade_pro" event fires.
    ticks: Flow<Unit> = ChangeSignalFlow.changeTicks(
        listOf(BrokerEvent("upgrade_pro", true)),
    ),
    private val queryIsPro: () -> Boolean = {
        LanvodexApplication.getInstance()
            .isLanvodexPro
    },
) : ViewModel() {
    val isPro: StateFlow<Boolean> = ChangeSignalFlow.resilientTickedQuery(
        ticks = ticks,
        logger = logger,
    ) {
        queryIsPro()
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        queryIsPro(),
    )

    private companion object {
        val logger = RVLog("SettingsViewModel")
    }
}
