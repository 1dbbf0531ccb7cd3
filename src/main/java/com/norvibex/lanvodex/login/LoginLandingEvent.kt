/*
 * One-off events for the log-in landing screen: a forced upgrade with its data, or a corrupted
 * install.
 */
package com.norvibex.lanvodex.login

import com.norvibex.lanvodex.Network.SessionManager

sealed interface LoginLandingEvent {
    data class ShowForceUpgrade(val data: SessionManager.ForceUpgradeData) : LoginLandingEvent
    data object ShowCorruptedInstall : LoginLandingEvent
}
