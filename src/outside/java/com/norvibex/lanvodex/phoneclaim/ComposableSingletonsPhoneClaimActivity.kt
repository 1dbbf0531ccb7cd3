/*
 * Holds reusable composable lambdas that each show one localized Text, looking up its string
 * resource while composing so the text follows the current locale.
 */
package com.norvibex.lanvodex.phoneclaim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norvibex.lanvodex.R

object `ComposableSingletons$PhoneClaimActivityKt` {
    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons.
     */
    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.claim_continue))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.claim_cancel))
    }

    /**
     * Titles and messages take no receiver, matching plain composable slots such as dialog titles.
     */
    internal val replaceTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.claim_replace_title))
    }

    /**
     * Uses the platform's own OK string rather than an app resource.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }

    internal val mailNotEnabledTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.claim_mail_not_enabled_title))
    }

    internal val mailNotEnabledMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.claim_mail_not_enabled_message))
    }
}
