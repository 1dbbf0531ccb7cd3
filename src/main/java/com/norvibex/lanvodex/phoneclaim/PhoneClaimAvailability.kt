package com.norvibex.lanvodex.phoneclaim

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager

/**
 * Gates the phone-claim flow entry points.
 *
 * `isClaimAvailable() = isFlagEnabled && !isBusinessUser`
 */
object PhoneClaimAvailability {

    /** True when the remote feature flag is on and the user is not a business user. */
    @JvmStatic
    fun isClaimAvailable(): Boolean = isFlagEnabled && !isBusinessUser

    /**
     * Reads the Firebase Remote Config phone-claim toggle.
     *
     * Test seam: when [phoneClaimFlagProviderForTest] is non-null it supersedes the
     * real `FirebaseRemoteConfigManager.phoneClaimFeatureFlag` read.
     */
    private val isFlagEnabled: Boolean
        get() = try {
            // Copied to a local first because the seam is a mutable var. A reset to null between
            // the check and the call then can't slip through.
            val override = phoneClaimFlagProviderForTest
            if (override != null) override() else {
                // The cast throws if the flag holds another FeatureFlag type. The catch below
                // turns that into false.
                val flag = FirebaseRemoteConfigManager.phoneClaimFeatureFlag.value
                (flag as FirebaseRemoteConfigManager.FeatureFlag.PhoneClaim).toggle
            }
        } catch (_: Exception) {
            // Fail closed on any read error.
            false
        }

    /**
     * Delegates to [LanvodexApplication.isBusinessUser]. Returns `false` if the read fails.
     *
     * Test seam: when [isBusinessUserProviderForTest] is non-null it supersedes the
     * `LanvodexApplication.isBusinessUser()` read.
     */
    private val isBusinessUser: Boolean
        get() = try {
            val override = isBusinessUserProviderForTest
            if (override != null) override() else {
                LanvodexApplication.getInstance().isBusinessUser()
            }
        } catch (_: Exception) {
            // A failed read counts as not a business user, so the flag alone then decides
            // availability.
            false
        }

    // ── Test seams ──

    @VisibleForTesting
    var isBusinessUserProviderForTest: (() -> Boolean)? = null

    @VisibleForTesting
    var phoneClaimFlagProviderForTest: (() -> Boolean)? = null
}
