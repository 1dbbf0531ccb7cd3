package com.norvibex.lanvodex.login

import android.os.Bundle
import com.norvibex.lanvodex.Network.SessionManager

/**
 * Typed view of every signal the login-landing flow consumes.
 */
sealed interface LoginSignal {

    /** Native libraries failed to load — the install is corrupted. */
    data object LoadLibsFailed : LoginSignal

    /** Forced upgrade request, carrying its data. */
    data class ForceUpgrade(val data: SessionManager.ForceUpgradeData) : LoginSignal

    /** Published install referrer extras. */
    data class ReferrerPublished(val extras: Bundle) : LoginSignal

    /** Connectivity edge — `true` means network came up, `false` means it dropped. */
    data class ConnectivityChanged(val isUp: Boolean) : LoginSignal
}
