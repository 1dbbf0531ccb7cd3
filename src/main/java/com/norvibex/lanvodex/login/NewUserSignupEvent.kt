/*
 * Events that NewUserSignupViewModel emits, built either from repository login signals or from its
 * own commands.
 */
package com.norvibex.lanvodex.login

import android.os.Bundle
import com.norvibex.lanvodex.Network.SessionManager

sealed interface NewUserSignupEvent {
    data object ShowCorruptedInstall : NewUserSignupEvent
    data class ShowForceUpgrade(val data: SessionManager.ForceUpgradeData) : NewUserSignupEvent
    data class ReferrerArrived(val extras: Bundle) : NewUserSignupEvent
    /**
     * A null result means no email arrived before the fetch timed out.
     */
    data class PreferredEmailArrived(val result: PreferredEmailResult?) : NewUserSignupEvent
}
