package com.norvibex.lanvodex.Intents

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.norvibex.lanvodex.BuildConfig
import com.norvibex.lanvodex.Utils.RVLog

/**
 * Branch deep-link sessions. Branch resolves its own short links (and install attribution) through
 * its service, keyed by BuildConfig.BRANCH_KEY. This build has no Branch key, so no session is
 * opened and no Branch link is ever resolved: the callbacks are not called, and links reach Splash
 * only as the VIEW intents it already routes.
 */
object BranchUtil {

    private val logger = RVLog("BranchUtil")

    private val isConfigured: Boolean
        get() = BuildConfig.BRANCH_KEY.isNotEmpty() && !BuildConfig.BRANCH_KEY.endsWith("PLACEHOLDER")

    @JvmStatic
    fun initBranch(context: Context) {
        if (!isConfigured) {
            logger.info("Branch is not configured (no key); deep links come only from VIEW intents")
        }
    }

    /**
     * Opens a Branch session for the launch intent; onDeepLink gets the link Branch resolved.
     */
    @JvmStatic
    fun initBranchSession(activity: Activity, intent: Intent, onDeepLink: (Uri) -> Unit) {
        logger.info("Branch session not opened for ${activity.javaClass.simpleName} (configured=$isConfigured) data=${intent.data}")
    }

    /**
     * Same as initBranchSession, for a new intent delivered to a running activity.
     */
    @JvmStatic
    fun reInitBranchSession(activity: Activity, intent: Intent, onDeepLink: (Uri) -> Unit) {
        logger.info("Branch session not re-opened for ${activity.javaClass.simpleName} (configured=$isConfigured) data=${intent.data}")
    }
}
