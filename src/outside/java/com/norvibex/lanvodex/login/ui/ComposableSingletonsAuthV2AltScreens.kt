/*
 * Holds fixed composable lambdas that render the alternative sign-in screens with empty callbacks.
 * The email screen gets empty input strings, and the connecting screen gets a fixed status
 * message.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.runtime.Composable

/**
 * Composable content for the alternative sign-in screens with no-op callbacks.
 */
internal object `ComposableSingletons$AuthV2AltScreensKt` {
    internal val facebookSignInScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.FacebookSignInV2Screen({}, {}, {})
    }
    internal val emailSignInScreen: @Composable () -> Unit = {
        val empty = ""
        com.norvibex.lanvodex.login.ui.EmailSignInV2Screen(empty, {}, empty, {}, onForgotPassword = {}, onSignIn = {}, onSsoOptions = {}, onBack = {})
    }
    internal val ssoOptionsScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.SsoOptionsV2Screen({}, {}, {})
    }
    /**
     * Passes null as the first argument, so that parameter of the screen must be nullable.
     */
    internal val facebookBlockedScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.FacebookBlockedV2Screen(null, {}, {})
    }
    /**
     * This is the only screen here with no callbacks, and it takes just a message.
     */
    internal val connectingScreen: @Composable () -> Unit = {
        com.norvibex.lanvodex.login.ui.AuthV2ConnectingScreen("Contacting server…")
    }
}
