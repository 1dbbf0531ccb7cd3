/*
 * Holds fixed composable lambdas for onboarding. Two RowScope labels show the platform OK string
 * and the app's not-now string, and the screens render with sample data and empty callbacks.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.norvibex.lanvodex.phoneauth.PermissionDecision
import com.norvibex.lanvodex.phoneauth.PhoneAuthPermission

/**
 * Composable content for the onboarding screens: dialog button labels and screens with sample data.
 */
internal object `ComposableSingletons$AuthV2OnboardingScreensKt` {
    /**
     * Typed as a RowScope extension, so it fits a row-scoped content slot.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(android.R.string.ok))
    }
    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.norvibex.lanvodex.R.string.phone_auth_perm_not_now))
    }
    /**
     * Builds one row for each of four permissions, each with a different decision, so granted,
     * undecided, denied and permanently denied all appear at once. The two flags are false and the
     * three callbacks are empty.
     */
    internal val permissionsScreen: @Composable () -> Unit = {
        val rows = kotlin.collections.listOf(com.norvibex.lanvodex.phoneauth.PermissionRow(PhoneAuthPermission.CONTACTS, PermissionDecision.GRANTED), com.norvibex.lanvodex.phoneauth.PermissionRow(PhoneAuthPermission.NOTIFICATIONS, PermissionDecision.UNDECIDED), com.norvibex.lanvodex.phoneauth.PermissionRow(PhoneAuthPermission.MICROPHONE, PermissionDecision.DENIED), com.norvibex.lanvodex.phoneauth.PermissionRow(PhoneAuthPermission.PHONE, PermissionDecision.PERMANENTLY_DENIED))
        com.norvibex.lanvodex.login.ui.PermissionsScreen(rows, false, false, {}, {}, {})
    }
    internal val profilePictureScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.ProfilePictureScreen(null, false, null, {}, {}, {}, {})
    }
}
