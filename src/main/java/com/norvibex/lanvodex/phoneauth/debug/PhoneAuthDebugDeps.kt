/*
 * Groups the lambdas the debug panel calls to read login state, the token store and the host name,
 * and to force a 402 on phone join. Each default lambda looks up its singleton only when invoked.
 * The host name falls back to an empty string when the application, its preferences or the read
 * value is null.
 */
package com.norvibex.lanvodex.phoneauth.debug

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Preferences.Preferences
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.phoneauth.session.PhoneRefreshHook
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionTokenStore
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionTokenStores

/**
 * Indirection so tests can replace the dependencies of the debug panel.
 *
 * Production code calls [PhoneAuthDebugDeps.current], which by default delegates to
 * [SessionManager.getInstance] / [PhoneSessionTokenStores.current] /
 * [PhoneRefreshHook.isLastLoginMethodPhone]. Tests inject fakes via [overrideForTest].
 */
class PhoneAuthDebugDeps(
    val hasLoginCredentials: () -> Boolean = { SessionManager.getInstance().hasLoginCredentials() },
    val isPhoneLogin: () -> Boolean = { PhoneRefreshHook.isLastLoginMethodPhone() },
    val forcePhoneJoin402: () -> Unit = {
        SessionManager.getInstance().forcePhoneJoin402ForDebug()
    },
    val store: () -> PhoneSessionTokenStore = { PhoneSessionTokenStores.current() },
    val hostName: () -> String = {
        LanvodexApplication.getInstance()?.preferences
            ?.read("lanvodex_host_name", Preferences.DEFAULT_HOSTNAME ?: "") ?: ""
    },
) {
    companion object {
        /**
         * While non-null, every call to current returns this same instance; assign null to restore
         * the defaults.
         */
        @JvmStatic
        @VisibleForTesting
        var overrideForTest: PhoneAuthDebugDeps? = null

        /**
         * With no override, each call builds a fresh instance, so nothing is cached between calls.
         */
        @JvmStatic
        fun current(): PhoneAuthDebugDeps = overrideForTest ?: PhoneAuthDebugDeps()
    }
}
