package com.norvibex.lanvodex.Intents

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.norvibex.lanvodex.BuildConfig
import com.norvibex.lanvodex.Utils.RVLog
import io.branch.referral.Branch

/**
 * Branch deep-link sessions through the Branch SDK. Branch resolves its own links (and install
 * attribution) through its service, keyed by BuildConfig.BRANCH_KEY; a link it resolved goes to
 * the caller's callback. When the session can't be opened (no valid key, no service) the SDK
 * reports its error, which is logged, and links reach Splash only as the VIEW intents it already
 * routes.
 */
object BranchUtil {

    private val logger = RVLog("BranchUtil")

    @JvmStatic
    fun initBranch(context: Context) {
        Branch.getAutoInstance(context, BuildConfig.BRANCH_KEY)
    }

    /**
     * Opens a Branch session for the launch intent; onDeepLink gets the link Branch resolved.
     */
    @JvmStatic
    fun initBranchSession(activity: Activity, intent: Intent, onDeepLink: (Uri) -> Unit) {
        Branch.sessionBuilder(activity).withCallback(sessionListener(activity, onDeepLink)).withData(intent.data).init()
    }

    /**
     * Same as initBranchSession, for a new intent delivered to a running activity.
     */
    @JvmStatic
    fun reInitBranchSession(activity: Activity, intent: Intent, onDeepLink: (Uri) -> Unit) {
        activity.intent = intent
        Branch.sessionBuilder(activity).withCallback(sessionListener(activity, onDeepLink)).reInit()
    }

    private fun sessionListener(activity: Activity, onDeepLink: (Uri) -> Unit) =
        Branch.BranchReferralInitListener { params, error ->
            if (error != null) {
                logger.warn("Branch session not opened for ${activity.javaClass.simpleName}: ${error.message}")
            } else if (params != null && params.optBoolean("+clicked_branch_link")) {
                // The Branch link that opened the app, as Branch resolved it.
                params.optString("~referring_link").takeIf { it.isNotEmpty() }?.let { onDeepLink(Uri.parse(it)) }
            }
        }
}
