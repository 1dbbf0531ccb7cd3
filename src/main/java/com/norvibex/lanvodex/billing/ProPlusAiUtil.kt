package com.norvibex.lanvodex.billing

import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog

/**
 * PRO+ AI feature-access gate helper.
 *
 * Thin wrapper over the feature manager's `isAiAccessAvailable` check.
 */
object ProPlusAiUtil {
    private val logger = RVLog("ProPlusAiUtil")

    @JvmStatic
    fun isProPlusAiUser(): Boolean {
        val featureManager = LanvodexApplication.getInstance().getFeatureManager()
        val isProPlusAi = featureManager.isAiAccessAvailable()
        logger.info("PRO> isProPlusAiUser: $isProPlusAi")
        return isProPlusAi
    }
}
