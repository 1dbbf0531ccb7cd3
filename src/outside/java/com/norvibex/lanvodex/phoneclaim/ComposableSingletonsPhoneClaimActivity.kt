package com.norvibex.lanvodex.phoneclaim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norvibex.lanvodex.R

/**
 * Each lambda is built once when this object loads, so every caller gets the same instance rather
 * than a fresh one per use.
 */
object `ComposableSingletons$PhoneClaimActivityKt` {
    internal val `lambda$1724583846`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.claim_continue))
    }

    internal val `lambda$_716873944`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.claim_cancel))
    }

    internal val `lambda$1147630189`: @Composable () -> Unit = {
        Text(stringResource(R.string.claim_replace_title))
    }

    /**
     * Uses the platform's OK string, not an app resource.
     */
    internal val `lambda$_1561937457`: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }

    internal val `lambda$_1963620650`: @Composable () -> Unit = {
        Text(stringResource(R.string.claim_mail_not_enabled_title))
    }

    internal val `lambda$_410533289`: @Composable () -> Unit = {
        Text(stringResource(R.string.claim_mail_not_enabled_message))
    }
}
