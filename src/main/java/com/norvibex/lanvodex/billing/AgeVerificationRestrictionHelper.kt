package com.norvibex.lanvodex.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.play.agesignals.model.AgeSignalsStatus

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.UtilsTrace
import com.norvibex.lanvodex.billing.AgeVerificationFirebaseEvents.GateSnapshot
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationResult
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationStatus

import java.util.HashSet

/**
 * Helper class for handling age verification restrictions in the UI.
 * 
 * Provides centralized, policy-aware gating: the decision comes from [AgeGatePolicy],
 * and restricted features show a restriction dialog with a Google Play Store link.
 * 
 * Usage:
 * ```
 * val result = AgeVerificationManager.getCachedResult()
 * if (AgeVerificationRestrictionHelper.canAccessFeature(result, "settings")) {
 *     // Proceed with action
 * } else {
 *     AgeVerificationRestrictionHelper.showRestrictionDialog(activity, result, "settings")
 * }
 * ```
 */
object AgeVerificationRestrictionHelper
{
    private const val LOG_PREFIX = "AV_RESTRICTION"
    private val logger = RVLog("AgeVerificationRestrictionHelper")

    /**
     * Why a restriction dialog is being shown; selects the message copy:
     * - [VERIFY]: the age-signals status asks for verification -> ask the user to verify.
     * - [MINOR]:  the account is treated as a minor.
     * - [PARENT]: parental approval is pending or was denied.
     * - [UNCONFIRMED]: any other restriction (error / no result / unactionable status).
     */
    internal enum class Reason { VERIFY, MINOR, PARENT, UNCONFIRMED }

    /**
     * Check if the user can access a specific feature (Settings, Purchase, etc.).
     * 
     * The decision is produced by [AgeGatePolicy] using the current gate config.
     *
     * @param result The [AgeVerificationResult] to check, or null if not available
     * @param feature The name of the feature being accessed (for logging purposes)
     * @return true if the user is allowed to access the feature, false if they're restricted
     */
    @JvmStatic
    @JvmOverloads
    fun canAccessFeature(
        result: AgeVerificationResult?,
        feature: String = "settings"
    ): Boolean = canAccessFeature(result, feature, AgeVerificationManager.currentGateConfig())

    /**
     * Overload taking an explicit [AgeGateConfig]; the other overloads use
     * [AgeVerificationManager.currentGateConfig].
     */
    @JvmStatic
    fun canAccessFeature(
        result: AgeVerificationResult?,
        feature: String,
        config: AgeGateConfig
    ): Boolean {
        // This decision's allowed flag is what the caller gets, so an active override can grant
        // access that enforcement alone would refuse.
        val decision = AgeGatePolicy.decide(result, config)
        // What the same config would decide with overrides cleared; lets allowed()
        // detect when an override changes the outcome.
        val enforcedWouldAllow = AgeGatePolicy.decide(result, withoutOverrides(config)).allowed
        // Both decisions are computed from the same result and config, so they differ only in
        // whether overrides apply.
        return allowed(decision, enforcedWouldAllow, result, feature)
    }

    /**
     * Same check from a coarse [AgeVerificationStatus], using the app's current gate config.
     */
    @JvmStatic
    @JvmOverloads
    fun canAccessFeature(
        status: AgeVerificationStatus?,
        feature: String = "settings"
    ): Boolean {
        // The config is read once so the real and baseline decisions cannot see different configs
        // if it changes between calls.
        val cfg = AgeVerificationManager.currentGateConfig()
        val decision = AgeGatePolicy.decide(status, cfg)
        val enforcedWouldAllow =
            AgeGatePolicy.decide(status, withoutOverrides(cfg)).allowed
        // Wrap the status in a result so override reporting has something to log.
        val result =
            status?.let { AgeVerificationResult(status = it) }
        return allowed(decision, enforcedWouldAllow, result, feature)
    }

    /**
     * The config with overrides cleared and the mode kept; OFF maps to ENFORCE so the
     * baseline still reflects what enforcement would decide.
     */
    internal fun withoutOverrides(config: AgeGateConfig): AgeGateConfig = AgeGateConfig(
        if (config.mode == AgeGateMode.OFF) AgeGateMode.ENFORCE else config.mode,
        false
    )

    /**
     * Returns the decision's outcome; when an override decision is active and the
     * enforced baseline would not allow, the override is logged and reported once.
     */
    private fun allowed(
        decision: AgeGatePolicy.Decision,
        enforcedWouldAllow: Boolean,
        result: AgeVerificationResult?,
        feature: String
    ): Boolean {
        // Logging happens only when the override changes the outcome. An override that agrees with
        // enforcement, or any non-override decision, passes through silently.
        if (decision.isOverride && !enforcedWouldAllow) {
            // add() returns true only the first time a key is seen, so each user/decision/feature
            // combination is logged and reported at most once per process. A different signed-in
            // user gets its own entries.
            if (reportedOverrides.add(
                    AgeVerificationManager.signedInUserId() + "/" + decision.name + "/" + feature
                )
            ) {
                // Always land in logs, even if the Firebase report below fails.
                logger.warn("[AGE_SIG] OVERRIDE decision=${decision.name} feature=$feature status=${result?.status}")
                // Reporting must never throw into the caller.
                runCatching { AgeVerificationFirebaseEvents.overrideApplied(decision, result, feature) }
                    .onFailure { logger.error("[AGE_SIG] OVERRIDE_REPORT_FAILED ${it.javaClass.simpleName}") }
            }
        }
        // This returns the decision unchanged whether or not anything was reported.
        return decision.allowed
    }

    /**
     * Overrides already reported in this process, keyed by user/decision/feature.
     */
    private val reportedOverrides: MutableSet<String> =
        java.util.Collections.synchronizedSet(HashSet())

    /**
     * Show a standard restriction dialog for age verification when restricted.
     * Displays title/message with a clickable "Google Play Store" link that opens the
     * app's Play Store page. A one-button "OK" dismisses the dialog.
     * Includes the given purpose label for app logs so you can see which feature triggered it.
     *
     * @param activity The activity used to show the dialog and open links
     * @param result The [AgeVerificationResult] driving the decision (typically from AgeVerificationManager)
     * @param feature The feature label to include in logs (e.g., "settings", "purchase")
     * @param onDismiss Optional callback invoked when dialog is dismissed
     */
    @JvmStatic
    @JvmOverloads
    fun showRestrictionDialog(
        activity: Activity,
        result: AgeVerificationResult? = AgeVerificationManager.getCachedResult(),
        feature: String = "settings",
        onDismiss: (() -> Unit)? = null
    ) {
        logger.info("$LOG_PREFIX showRestrictionDialog: called")
        // The snapshot is taken on the calling thread before posting. Every event from this
        // dialog, including a later link tap, carries the gate state at call time rather than when
        // the UI runs.
        val gate = GateSnapshot.now(result)
        // On the UI thread this runs immediately; from any other thread it is posted, and this
        // method returns before the dialog exists.
        activity.runOnUiThread {
            // Failures are logged and reported here and never reach the caller. If the dialog is
            // never shown, onDismiss is never invoked.
            try {
                val title = getRestrictionTitle(activity)
                val message = getRestrictionMessage(activity, result)
                val clickableMessage = createClickableMessage(activity, message, result, feature, gate)

                val dialog = AlertDialog.Builder(activity, R.style.Widget_Lanvodex_Dialog)
                    .setTitle(title)
                    .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                        logger.info("$LOG_PREFIX showRestrictionDialog: User dismissed dialog")
                    }
                    .setCancelable(true)
                    .setOnDismissListener { onDismiss?.invoke() }
                    .create()

                // A custom TextView replaces setMessage so LinkMovementMethod can deliver taps to
                // the ClickableSpan. Without it the link text is inert. Using dialog.context keeps
                // the dialog's theme.
                val messageTextView = TextView(dialog.context).apply {
                    text = clickableMessage
                    setTextColor(ContextCompat.getColor(activity, R.color.black))
                    movementMethod = LinkMovementMethod.getInstance()
                    // The padding is 24dp horizontal and 16dp vertical, converted to pixels. For
                    // example, at density 2.75 this gives 66px and 44px.
                    setPadding(
                        (24 * activity.resources.displayMetrics.density).toInt(),
                        (16 * activity.resources.displayMetrics.density).toInt(),
                        (24 * activity.resources.displayMetrics.density).toInt(),
                        (16 * activity.resources.displayMetrics.density).toInt()
                    )
                }
                // The view must be set before show(), because the dialog is already created at
                // this point.
                dialog.setView(messageTextView)

                // The user saw the restriction: blocked, enforced and dialog-shown events.
                AgeVerificationFirebaseEvents.blocked(feature, result, snapshot = gate)
                AgeVerificationFirebaseEvents.restrictionEnforced(result, feature, gate)
                AgeVerificationFirebaseEvents.restrictionDialogShown(result, feature, gate)
                // The three events are sent before show(), so they are recorded even if show()
                // throws.
                dialog.show()

            } catch (e: Exception) {
                logger.error("$LOG_PREFIX showRestrictionDialog: Error showing dialog: ${UtilsTrace.toStackTrace(e)}")
                ErrorReporter.report(e)
            }
        }
    }

    /**
     * Show a restriction dialog specifically for purchase operations.
     *
     * @param activity The activity used to show the dialog and open links
     * @param result The [AgeVerificationResult] driving the decision (typically from AgeVerificationManager)
     * @param detail Optional detail passed along with the blocked event
     * @param onDismiss Optional callback invoked when dialog is dismissed
     */
    @JvmStatic
    @JvmOverloads
    fun showPurchaseRestrictionDialog(
        activity: Activity,
        result: AgeVerificationResult? = AgeVerificationManager.getCachedResult(),
        detail: String? = null, 
        onDismiss: (() -> Unit)? = null
    ) {
        logger.info("$LOG_PREFIX showPurchaseRestrictionDialog: called")
        // As with the settings dialog, the gate is captured before posting to the UI thread.
        val gate = GateSnapshot.now(result)
        activity.runOnUiThread {
            try {
                val title = getPurchaseRestrictionTitle(activity)
                val message = getPurchaseRestrictionMessage(activity, result)
                // The feature label is fixed here, so callers cannot tag purchase blocks
                // differently.
                val feature = "purchase"
                val clickableMessage = createClickableMessage(activity, message, result, feature, gate)

                val dialog = AlertDialog.Builder(activity, R.style.Widget_Lanvodex_Dialog)
                    .setTitle(title)
                    .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                        logger.info("$LOG_PREFIX showPurchaseRestrictionDialog: User dismissed dialog")
                    }
                    .setCancelable(true)
                    .setOnDismissListener { onDismiss?.invoke() }
                    .create()

                val messageTextView = TextView(dialog.context).apply {
                    text = clickableMessage
                    setTextColor(ContextCompat.getColor(activity, R.color.black))
                    movementMethod = LinkMovementMethod.getInstance()
                    setPadding(
                        (24 * activity.resources.displayMetrics.density).toInt(),
                        (16 * activity.resources.displayMetrics.density).toInt(),
                        (24 * activity.resources.displayMetrics.density).toInt(),
                        (16 * activity.resources.displayMetrics.density).toInt()
                    )
                }
                dialog.setView(messageTextView)

                // detail is forwarded only on the blocked event. The other two events do not
                // receive it.
                AgeVerificationFirebaseEvents.blocked(feature, result, detail, gate)
                AgeVerificationFirebaseEvents.restrictionEnforced(result, feature, gate)
                AgeVerificationFirebaseEvents.restrictionDialogShown(result, feature, gate)
                dialog.show()

            } catch (e: Exception) {
                logger.error("$LOG_PREFIX showPurchaseRestrictionDialog: Error showing dialog: ${UtilsTrace.toStackTrace(e)}")
                ErrorReporter.report(e)
            }
        }
    }

    /**
     * Get the standard restriction dialog title.
     *
     * @param context The context to get the string resource from
     * @return The localized restriction title
     */
    @JvmStatic
    fun getRestrictionTitle(context: Context): String {
        return context.getString(R.string.age_verification_settings_restriction_title)
    }

    /**
     * Get the standard restriction dialog message.
     *
     * @param context The context to get the string resource from
     * @param result The [AgeVerificationResult] used to choose the most accurate message; if null, a general message is used
     * @return The localized restriction message
     */
    @JvmStatic
    @JvmOverloads
    fun getRestrictionMessage(
        context: Context,
        result: AgeVerificationResult? = null
    ): String {
        // Restriction posture always comes from AgeGatePolicy via reasonFor.
        val reason = reasonFor(result)
        return context.getString(
            when (reason) {
            Reason.VERIFY -> R.string.age_verification_settings_restriction_message
            Reason.MINOR -> R.string.age_verification_settings_restriction_message_minor
            Reason.PARENT -> R.string.age_verification_settings_restriction_message_parent
            Reason.UNCONFIRMED -> R.string.age_verification_settings_restriction_message_unconfirmed
            }
        )
    }

    // Maps the policy decision for `result` under `mode` to the message reason; OFF is evaluated as ENFORCE.
    internal fun reasonFor(
        result: AgeVerificationResult?,
        mode: AgeGateMode = AgeVerificationManager.currentGateConfig().mode
    ): Reason {
        // The mode is mapped from OFF to ENFORCE so the message still explains what enforcement
        // would restrict even when gating is off.
        val cfg = AgeGateConfig(
            if (mode == AgeGateMode.OFF) AgeGateMode.ENFORCE else mode
        )
        // This decision is used only to choose copy. Access itself is decided by canAccessFeature.
        return when (AgeGatePolicy.decide(result, cfg)) {
            AgeGatePolicy.Decision.RESTRICT_APPROVAL_PENDING,
            AgeGatePolicy.Decision.RESTRICT_APPROVAL_DENIED -> Reason.PARENT
            AgeGatePolicy.Decision.RESTRICT_MINOR -> Reason.MINOR
            AgeGatePolicy.Decision.RESTRICT_VERIFICATION_REQUIRED -> {
                // Only an age-signals status of 3 asks the user to verify; anything else
                // gets the neutral message.
                when (result?.ageSignalsStatus) {
                    AgeSignalsStatus.VERIFICATION_REQUIRED -> Reason.VERIFY
                    else -> Reason.UNCONFIRMED
                }
            }
            else -> Reason.UNCONFIRMED
        }
    }

    /**
     * Get the purchase restriction dialog title.
     *
     * @param context The context to get the string resource from
     * @return The localized purchase restriction title
     */
    @JvmStatic
    fun getPurchaseRestrictionTitle(context: Context): String {
        return context.getString(R.string.age_verification_purchase_restriction_title)
    }

    /**
     * Get the purchase restriction dialog message.
     *
     * @param context The context to get the string resource from
     * @param result The [AgeVerificationResult] used to choose the most accurate message; if null, a general message is used
     * @return The localized purchase restriction message
     */
    @JvmStatic
    @JvmOverloads
    fun getPurchaseRestrictionMessage(
        context: Context,
        result: AgeVerificationResult? = null
    ): String {
        // Restriction posture always comes from AgeGatePolicy via reasonFor.
        val reason = reasonFor(result)
        // The reason-to-string mapping mirrors getRestrictionMessage, using purchase-specific
        // strings.
        return context.getString(when (reason) {
            Reason.VERIFY ->
                R.string.age_verification_purchase_restriction_message
            Reason.MINOR ->
                R.string.age_verification_purchase_restriction_message_minor
            Reason.PARENT ->
                R.string.age_verification_purchase_restriction_message_parent
            Reason.UNCONFIRMED ->
                R.string.age_verification_purchase_restriction_message_unconfirmed
        })
    }

    /**
     * Create a message whose "Google Play Store" text opens the app's Play Store page.
     *
     * @param activity The activity used to launch the external link
     * @param message The message text to display
     * @return A SpannableString with clickable Google Play Store link
     */
    private fun createClickableMessage(activity: Activity, message: String, result: AgeVerificationResult?, feature: String, gate: GateSnapshot): SpannableString
    {
        // When no link phrase is found, the returned string is just the plain message.
        val spannableString = SpannableString(message)
        val googlePlayStoreText = "Google Play Store"
        // Only the first occurrence is linked, matched case-insensitively. If a localized message
        // lacks this phrase, the text is shown without any link.
        val startIndex = message.indexOf(googlePlayStoreText, ignoreCase = true)
        
        if (startIndex != -1) 
        {
            // The span length is taken from the English phrase. This matches the found text
            // because an ASCII case-insensitive match has the same length.
            val endIndex = startIndex + googlePlayStoreText.length
            val clickableSpan = object : ClickableSpan() 
            {
                override fun onClick(widget: View) 
                {
                    logger.info("$LOG_PREFIX createClickableMessage: User clicked on Google Play Store link")
                    // The tap is reported before launching, so it is recorded even if both
                    // launches fail.
                    AgeVerificationFirebaseEvents.restrictionLearnMoreTapped(result, feature, gate)
                    openPlayStore(activity)
                }
            }
            
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        
        return spannableString
    }

    /**
     * Open the app's page in Google Play Store, falling back to the web page.
     *
     * @param activity The activity used to launch the external link
     */
    private fun openPlayStore(activity: Activity)
    {
        try 
        {
            logger.info("$LOG_PREFIX openPlayStore: Opening Play Store for age verification")
            
            // Try to open Play Store app directly
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // This URI is handled by the Play Store app. With no handler, startActivity throws
                // and the web fallback runs.
                data = Uri.parse("market://details?id=${activity.packageName}")
                // NEW_TASK opens the store in its own task instead of stacking it on the app's
                // back stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
            
        }
        catch (e: Exception) 
        {
            logger.error("$LOG_PREFIX openPlayStore: Failed to open Play Store app: ${e.message}")
            // A device without the store app also lands here, so this report fires for that case
            // as well.
            ErrorReporter.report(e)
            
            // Fallback to web browser
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The same package id is used on the web page, so both paths show the same
                    // listing.
                    data = Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")
                }
                activity.startActivity(intent)
                
            } catch (fallbackError: Exception) {
                // If both launches fail, the failure is only logged and reported. The dialog stays
                // open and the user sees nothing further.
                logger.error("$LOG_PREFIX openPlayStore: Failed to open web browser: ${fallbackError.message}")
                ErrorReporter.report(fallbackError)
            }
        }
    }
}
