package com.norvibex.lanvodex.login.v2

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norvibex.lanvodex.R

/**
 * Static lambda singletons for [AuthEntryActivity]'s exit dialog content.
 * Lambdas that don't capture state are stable, so hoisting them to singletons
 * avoids re-instantiation on every recomposition.
 */
internal object ComposableSingletonsAuthEntryActivity {
    /**
     * The string is resolved at composition time, so these shared lambdas still show the current
     * locale's text.
     */
    val exitTitle: @Composable () -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.auth_entry_exit_title))
    }

    val exitBody: @Composable () -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.auth_entry_exit_body))
    }

    /**
     * Typed as RowScope extensions so the confirm and cancel labels fit Material3 button content
     * slots, which are RowScope lambdas.
     */
    val exitConfirmLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.auth_entry_exit_confirm))
    }

    val exitCancelLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.auth_entry_exit_cancel))
    }
}
