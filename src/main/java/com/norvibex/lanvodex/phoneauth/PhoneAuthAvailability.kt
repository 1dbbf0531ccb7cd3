package com.norvibex.lanvodex.phoneauth

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager

/**
 * Process-scoped availability check for phone-login.
 *
 * Reads the phone-login flag from FirebaseRemoteConfigManager unless a test
 * provider or a debug override supplies the value.
 */
object PhoneAuthAvailability {

  const val DEBUG_GLOBAL_SETTING = "lanvodex_phone_login"

  /** Test-only seam — when non-null, replaces the Remote Config lookup. */
  @VisibleForTesting
  var flagProviderForTest: (() -> Boolean)? = null

  @JvmStatic
  fun isEnabled(): Boolean {
    // Order of precedence: the test provider, then the debug override, then Remote Config. Any
    // exception, including one from the test provider, returns false.
    return try {
      flagProviderForTest?.invoke()
        ?: debugGlobalOverride()
        ?: FirebaseRemoteConfigManager.phoneLoginFeatureFlag.value.toggle
    } catch (_: Exception) {
      false
    }
  }

  private fun debugGlobalOverride(): Boolean? {
    return null
  }
}
