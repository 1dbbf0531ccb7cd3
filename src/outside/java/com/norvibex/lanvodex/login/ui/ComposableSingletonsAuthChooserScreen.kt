/*
 * Holds fixed composable lambdas that render AuthChooserScreen with all four callbacks as empty
 * lambdas, so any tap does nothing.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/**
 * Composable content for [AuthChooserScreen] with no-op callbacks.
 */
internal object `ComposableSingletons$AuthChooserScreenKt` {
    internal val chooserScreen: @Composable () -> Unit = {
        AuthChooserScreen({}, {}, {}, {})
    }
    /**
     * Same screen, but placed inside a Box aligned to the top start.
     */
    internal val chooserScreenInBox: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.TopStart) {
            AuthChooserScreen({}, {}, {}, {})
        }
    }
}
