/*
 * Holds fixed composable lambdas that render the account screens with sample strings, entries from
 * previewAccounts or empty strings, and empty lambdas for every callback.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.runtime.Composable

/**
 * Composable content for the account screens, filled with sample data and no-op callbacks.
 */
internal object `ComposableSingletons$AuthV2AccountScreensKt` {
    internal val youreInScreen: @Composable () -> Unit = {
        YoureInScreen()
    }
    /**
     * Passes the whole previewAccounts list, and all five callbacks are empty.
     */
    internal val accountChooserScreen: @Composable () -> Unit = {
        val accounts = com.norvibex.lanvodex.login.ui.previewAccounts
        com.norvibex.lanvodex.login.ui.AccountChooserScreen(accounts, {}, {}, {}, {}, {})
    }
    /**
     * Error variant: passes "5712" and an error message, with a no-op skip.
     */
    internal val connectAccountErrorScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.ConnectAccountScreen(
            "Alex Sample", "asample", "+1 (555) 010 0100", "5712", {}, {},
            onSkip = {}, error = "We couldn\u2019t connect your number."
        )
    }
    /**
     * This variant passes null in the fourth slot, where the error variant passes a string. It
     * also omits onSkip and error, so the screen's default values for those parameters apply.
     */
    internal val connectAccountScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.ConnectAccountScreen("Alex Sample", "asample", "+1 (555) 010 0100", null, {}, {})
    }
    /**
     * Uses the first preview account. previewAccounts must hold at least one entry, or get(0)
     * throws.
     */
    internal val accountPasswordScreen: @Composable () -> Unit = {
        val account = com.norvibex.lanvodex.login.ui.previewAccounts.get(0)
        val empty = ""
        com.norvibex.lanvodex.login.ui.AccountPasswordScreen(account, empty, {}, {}, {}, {}, {})
    }
    internal val existingAccountSignInScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.ExistingAccountSignInScreen("", {}, "", {}, {}, {}, onHelp = {}, onBack = {})
    }
    internal val connectedScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.ConnectedScreen("Alex", "Alex Sample", "asample", "+1 (555) 010 0100", {})
    }
}
