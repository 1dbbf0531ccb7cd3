/*
 * Renders a full-screen notice that blocks the phone sign-in flow. It shows a header with a back
 * arrow, then a title and body chosen for the BlockedReason through PhoneAuthCopy.blockedTitleRes
 * and blockedBodyRes, then a primary button. The header's back arrow and the button both call the
 * same onBack, so the caller alone decides where leaving goes.
 */
package com.norvibex.lanvodex.phoneauth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.login.ui.AuthV2Header
import com.norvibex.lanvodex.login.ui.AuthV2PrimaryButton
import com.lanvodex.designsystem.LanvodexDsTheme

/**
 * Full-screen notice for a blocking reason, with a back action.
 */
@Composable
fun PhoneAuthBlockedScreen(
    reason: BlockedReason,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background is applied before the system-bar paddings, so the colour fills behind the
    // status and navigation bars while the content stays inset from them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LanvodexDsTheme.colors.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits outside the inner column, so it gets none of the spacingMd side padding.
        AuthV2Header(showBack = true, onBack = onBack)

        // spacedBy also adds a spacingMd gap after the spacer, so the title starts spacingXl plus
        // spacingMd below the header.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = LanvodexDsTheme.dimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingMd),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXl))
            // Both lookups are exhaustive whens over BlockedReason, so a new reason will not
            // compile until it has a title and a body.
            Text(
                text = stringResource(PhoneAuthCopy.blockedTitleRes(reason)),
                color = LanvodexDsTheme.colors.textPrimary,
                style = LanvodexDsTheme.type.titleL,
            )
            Text(
                text = stringResource(PhoneAuthCopy.blockedBodyRes(reason)),
                color = LanvodexDsTheme.colors.textSecondary,
                style = LanvodexDsTheme.type.bodyM,
            )
            // This button calls the same onBack as the header arrow.
            AuthV2PrimaryButton(
                stringResource(R.string.phone_auth_blocked_back),
                true,
                onBack,
            )
        }
    }
}

@Preview(name = "phoneauth_blocked_light")
@Composable
private fun PhoneAuthBlockedPreviewLight() =
    LanvodexDsTheme(darkTheme = false) {
        // The previews pass a no-op onBack and cover two of the three reasons; BUSINESS_USER has
        // no preview.
        PhoneAuthBlockedScreen(BlockedReason.ACCOUNT_DISABLED, {})
    }

@Preview(name = "phoneauth_blocked_dark")
@Composable
private fun PhoneAuthBlockedPreviewDark() =
    LanvodexDsTheme(darkTheme = true) {
        PhoneAuthBlockedScreen(BlockedReason.FORCE_PASSWORD_RESET, {})
    }
