package com.norvibex.lanvodex.phoneauth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.ProfilesController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Activity-backed production [PhoneAuthOnboardingGateway].
 *
 * Classifies per-permission state and runs the permission request, settings
 * deep-link, contacts upload and profile-picture upload.
 *
 * **Detection model**:
 *  - A latched "asked" flag per permission is kept in the
 *    `phone_auth_onboarding_v1` SharedPreferences store.
 *  - The [PermissionDecision] is derived from the permission check, the
 *    latched flag and `shouldShowRequestPermissionRationale`:
 *      -> `GRANTED` — `checkSelfPermission == PERMISSION_GRANTED`, or no
 *         runtime permission is needed.
 *      -> `UNDECIDED` — never asked.
 *      -> `DENIED` — asked, rationale applies (or no host Activity).
 *      -> `PERMANENTLY_DENIED` — asked, rationale does NOT apply.
 *
 * **Permission line-up vs API level**:
 *  - ALL API levels:  Contacts + Microphone + Phone State.
 *  - API 33+ only:    + Post Notifications.
 */
class ActivityPhoneAuthOnboardingGateway(
    private val host: () -> Activity?,
    private val requestPermission: suspend (String) -> Boolean,
) : PhoneAuthOnboardingGateway {

    override fun supportedPermissions(): List<PhoneAuthPermission> {
        // Notifications is only offered on API 33+.
        return PhoneAuthPermission.entries.filter {
            // Must match manifestName, which has no permission for NOTIFICATIONS below API 33.
            it != PhoneAuthPermission.NOTIFICATIONS || BuildConfigUtil.isTiramasuOrGreater()
        }
    }

    override fun decision(permission: PhoneAuthPermission): PermissionDecision {
        // A null manifest name means no runtime permission exists on this API level, so it counts
        // as granted and is never latched as asked.
        val manifestPermission = manifestName(permission) ?: return PermissionDecision.GRANTED
        return when {
            ContextCompat.checkSelfPermission(appContext, manifestPermission)
                == PackageManager.PERMISSION_GRANTED -> PermissionDecision.GRANTED
            // Checked after the grant check, so a permission granted later from settings reads
            // GRANTED even with the asked flag set.
            !hasAsked(permission) -> PermissionDecision.UNDECIDED
            else -> deniedDecision(manifestPermission)
        }
    }

    /** Resolves the denied-vs-permanently-denied split via the rationale flag. */
    private fun deniedDecision(manifestPermission: String): PermissionDecision {
        // Without an Activity the rationale can't be read, so this falls back to DENIED rather
        // than PERMANENTLY_DENIED.
        val activity = host() ?: return PermissionDecision.DENIED
        return if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, manifestPermission,
            )
        ) {
            PermissionDecision.DENIED
        } else {
            PermissionDecision.PERMANENTLY_DENIED
        }
    }

    override suspend fun request(permission: PhoneAuthPermission): PermissionDecision {
        val manifestPermission = manifestName(permission) ?: return PermissionDecision.GRANTED
        // Latched before the request, so the flag stays set even if the coroutine is cancelled
        // while the dialog is showing.
        markAsked(permission)
        val granted = requestPermission(manifestPermission)
        // A refusal with no rationale afterwards classifies as PERMANENTLY_DENIED.
        return if (granted) PermissionDecision.GRANTED else deniedDecision(manifestPermission)
    }

    override fun openAppSettings() {
        // NEW_TASK is needed because the application context may start this when no Activity is
        // available.
        val intent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", appContext.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        LanvodexApplication.getInstance().launchingExternalIntent()
        (host() ?: appContext).startActivity(intent)
    }

    override fun onContactsGranted() {
        Utils.uploadContacts()
    }

    override suspend fun uploadProfilePicture(filePath: String) {
        // Wait for the own profile before updating its picture.
        withContext(Dispatchers.IO) {
            val controller = ProfilesController.getInstance()
            // Blocks for up to 10,000 ms; runInterruptible lets coroutine cancellation interrupt
            // the blocking wait.
            runInterruptible { controller.getMyProfileWithTimeout(PROFILE_WAIT_MS) }
            // Stops before the picture update if the coroutine was cancelled during the wait.
            ensureActive()
            controller.updateMyProfilePicture(Utils.getNowSecs().toLong(), filePath)
        }
    }

    private val appContext: Context get() = LanvodexApplication.getContext()

    private fun prefs() =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun hasAsked(permission: PhoneAuthPermission): Boolean =
        prefs().getBoolean(askedKey(permission), false)

    private fun markAsked(permission: PhoneAuthPermission) {
        prefs().edit().putBoolean(askedKey(permission), true).apply()
    }

    companion object {
        /**
         * Renaming this store loses every latched flag, so permanently denied permissions would
         * read UNDECIDED again.
         */
        private const val PREFS = "phone_auth_onboarding_v1"
        private const val PROFILE_WAIT_MS = 10_000L

        /**
         * For example, CONTACTS gives "asked_contacts"; renaming an enum entry changes its key and
         * drops its flag.
         */
        private fun askedKey(permission: PhoneAuthPermission) =
            "asked_${permission.name.lowercase()}"

        fun manifestName(permission: PhoneAuthPermission): String? = when (permission) {
            PhoneAuthPermission.CONTACTS -> Manifest.permission.READ_CONTACTS
            PhoneAuthPermission.MICROPHONE -> Manifest.permission.RECORD_AUDIO
            PhoneAuthPermission.PHONE -> Manifest.permission.READ_PHONE_STATE
            PhoneAuthPermission.NOTIFICATIONS ->
                if (BuildConfigUtil.isTiramasuOrGreater())
                    Manifest.permission.POST_NOTIFICATIONS else null
        }
    }
}
