package com.norvibex.lanvodex.Settings

import android.content.Context
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.billing.AgeVerificationManager
import com.norvibex.lanvodex.billing.AgeVerificationRestrictionHelper
import com.norvibex.lanvodex.contacts.ContactsController

/**
 * Helper class for account settings (privacy mode, show my contacts) age verification restrictions.
 *
 * CORE RULE: If the user is not a business user, did not skip age verification and
 * cannot toggle age-restricted settings (canToggleSettings() == false):
 * - If privacy mode is OFF: turn it ON
 * - If show my contacts is ON: turn it OFF
 */
object AccountSettingsAgeVerificationHelper {

    private val logger = RVLog("AccountSettingsAgeVerificationHelper")
    private const val LOG_PREFIX = "AV_SETTINGS"

    /**
     * CORE RULE: Check if user can toggle age-restricted settings.
     * Wrapper for canAccessFeature() with its default feature.
     *
     * @param result Current age verification result
     * @return true if user can toggle settings, false if restricted
     */
    @JvmStatic
    fun canToggleSettings(result: AgeVerificationManager.AgeVerificationResult?): Boolean {
        return AgeVerificationRestrictionHelper.canAccessFeature(result)
    }

    /**
     * Prefers the result cached by [AgeVerificationManager], falling back to [result].
     */
    @JvmStatic
    @JvmOverloads
    fun canToggleSettingsNow(
        result: AgeVerificationManager.AgeVerificationResult?,
        feature: String = "settings"
    ): Boolean {
        // The result cached by AgeVerificationManager wins whenever present. The passed result is
        // used only when nothing is cached, and a null from both is left to canAccessFeature.
        val effective = AgeVerificationManager.getCachedResult() ?: result
        return AgeVerificationRestrictionHelper.canAccessFeature(effective, feature)
    }

    /**
     * CORE RULE: Check if user can toggle age-restricted settings based on status alone.
     * Wrapper for canAccessFeature() with its default feature.
     *
     * @param status Current age verification status
     * @return true if user can toggle settings, false if restricted
     */
    @JvmStatic
    fun canToggleSettings(status: AgeVerificationManager.AgeVerificationStatus?): Boolean {
        return AgeVerificationRestrictionHelper.canAccessFeature(status)
    }

    /**
     * Apply age verification restrictions to privacy mode and show my contacts toggles.
     *
     * @param context Android context
     * @param result Result from age verification API call
     * @return The enforced restrictions if the user is restricted, null otherwise
     */
    @JvmStatic
    fun applyAgeVerificationRestrictions(context: Context, result: AgeVerificationManager.AgeVerificationResult): EnforcedRestrictions? {
        // The early returns run in this order: business users, then a skipped verification, then
        // permission to toggle. Any one of them leaves the preferences untouched and returns null.
        val preferences = LanvodexApplication.getInstance().getPreferences()
        val status = result.status
        
        // Check if business user (restrictions don't apply)
        if (LanvodexApplication.getInstance().isBusinessUser) {
            return null
        }

        // If skipped is true, we should not restrict anything
        if (result.skipped) {
            return null
        }

        // Don't apply restrictions if user can toggle settings
        if (canToggleSettings(result)) {
            return null
        }

        // Privacy mode must be ON while restricted
        val currentPrivacyMode = preferences.readBoolean("privacy_enabled", false)
        // An unset preference reads as OFF here, so it is written ON and sent. The server update
        // is scheduled only when the local value actually flips.
        if (!currentPrivacyMode) {
            preferences.writeBoolean("privacy_enabled", true)
            scheduleServerChange(4)
        }

        // Show my contacts must be OFF while restricted
        val currentShowMyContacts = preferences.readBoolean("show_my_contacts_enabled", true)
        // An unset preference reads as ON here, so a user who never set it is switched OFF and the
        // change is sent.
        if (currentShowMyContacts) {
            preferences.writeBoolean("show_my_contacts_enabled", false)
            scheduleServerChange(15)
        }

        // This is the enforced state, not a record of what changed. A user already in the
        // restricted state gets the same value back with no writes.
        return EnforcedRestrictions(true, false)
    }

    data class EnforcedRestrictions(val privacyModeEnabled: Boolean, val showMyContactsEnabled: Boolean)

    private fun scheduleServerChange(feature: Int) {
        /**
         * Session and user id are captured now so the background task can tell whether the user
         * logged out or switched accounts before it runs.
         */
        val session = AgeVerificationManager.sessionToken()
        val userId = SessionManager.getInstance().userId
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(Runnable {
                // Drops the update rather than modifying the contact of a different or signed-out
                // user.
                if (!serverChangeStillValid(session, userId, SessionManager.getInstance().userId)) return@Runnable
                ContactsController.getInstance()
                    .modifyContact(userId, feature, "", "")
            })
    }

    /**
     * False when no user id was known at schedule time, when the session has changed, or when the
     * current user id differs. A null current id never matches a non-empty scheduled one.
     */
    internal fun serverChangeStillValid(session: Long, userIdAtSchedule: String?, userIdNow: String?): Boolean {
        return !userIdAtSchedule.isNullOrEmpty()
            && AgeVerificationManager.isSameSession(session)
            && userIdNow == userIdAtSchedule
    }

    /**
     * Get restriction message (delegates to shared helper)
     */
    @JvmStatic
    fun getRestrictionMessage(context: Context): String {
        return AgeVerificationRestrictionHelper.getRestrictionMessage(context)
    }

    /**
     * Get restriction title (delegates to shared helper)
     */
    @JvmStatic
    fun getRestrictionTitle(context: Context): String {
        return AgeVerificationRestrictionHelper.getRestrictionTitle(context)
    }
}
