/*
 * Decides whether the Pro Plus AI offering applies by combining a remote config toggle, an
 * exclusion for business users and the feature manager's AI access check.
 */
package com.norvibex.lanvodex.billing

import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import kotlin.jvm.JvmStatic

object ProPlusAiFeatureFlag {
    @JvmStatic
    fun isProPlusAiFeatureEnabled(): Boolean {
        val flag = FirebaseRemoteConfigManager.proAiBillingFeatureFlag.value as FirebaseRemoteConfigManager.FeatureFlag.ProAiBilling
        return flag.toggle && !LanvodexApplication.getInstance().isBusinessUser()
    }

    @JvmStatic
    fun isProPlusAiUser(): Boolean {
        // Because && short-circuits, the remote flag and the business-user check run only when AI
        // access is available.
        return LanvodexApplication.getInstance().getFeatureManager().isAiAccessAvailable()
            && isProPlusAiFeatureEnabled()
    }
}
