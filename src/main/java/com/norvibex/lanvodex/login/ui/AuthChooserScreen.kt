/*
 * Builds the sign-in entry chooser in Compose. The screen is a full-screen column holding a header
 * with back and help actions, a centred title, and two tappable rows that pass clicks straight to
 * the caller's callbacks. The screen keeps no state of its own. Each row is an AuthChooserRow, a
 * rounded secondary-surface strip with a label and a chevron. Tags from AuthChooserTags mark the
 * root and both rows for tests, and two previews render the screen in light and dark themes with
 * no-op callbacks.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.norvibex.lanvodex.R
import com.lanvodex.designsystem.LanvodexDsTheme

/**
 * Entry chooser screen.
 *
 * The header carries a back button and a help button. Two chooser rows lead to
 * finding an existing account or signing up as a new user.
 */
@Composable
fun AuthChooserScreen(
    onBack: () -> Unit,
    onHelp: () -> Unit,
    onNewToLanvodex: () -> Unit,
    onFindMyAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, and the background is applied before the status-bar and
    // navigation-bar padding. This lets the surface colour fill behind the system bars while the
    // content stays inset.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(LanvodexDsTheme.colors.surfacePrimary)
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag(AuthChooserTags.ROOT),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits outside the padded inner column, so the horizontal spacingMd padding
        // does not apply to it.
        AuthV2Header(
            showBack = true,
            onBack = onBack,
            end = { AuthV2HelpAction(onHelp = onHelp) },
        )

        // spacedBy inserts spacingSm between every pair of children, spacers included, so each
        // Spacer below adds to those gaps rather than replacing them.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = LanvodexDsTheme.dimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingSm),
            horizontalAlignment = Alignment.Start,
        ) {
            // This is the first child, and spacedBy adds no gap before it, so the space under the
            // header is exactly spacingLg.
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingLg))

            Text(
                text = stringResource(R.string.auth_entry_title),
                modifier = Modifier.fillMaxWidth(),
                color = LanvodexDsTheme.colors.textPrimary,
                style = LanvodexDsTheme.type.titleM,
                textAlign = TextAlign.Center,
            )

            // This spacer sits between two spacedBy gaps, so the title and the first row end up
            // three times spacingSm apart.
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingSm))

            // The find-account row comes first and is wired to onFindMyAccount with the FIND tag.
            // The new-user row below it uses onNewToLanvodex and the NEW tag.
            AuthChooserRow(
                label = stringResource(R.string.auth_entry_find_my_account),
                onClick = onFindMyAccount,
                modifier = Modifier.testTag(AuthChooserTags.FIND),
            )
            AuthChooserRow(
                label = stringResource(R.string.auth_entry_new_to_lanvodex),
                onClick = onNewToLanvodex,
                modifier = Modifier.testTag(AuthChooserTags.NEW),
            )
        }
    }
}

/** One full-width chooser row: label + chevron, on a secondary surface. */
@Composable
fun AuthChooserRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so a test tag lands on the clickable root. clip
    // comes before background and clickable, which keeps both the fill and the ripple inside the
    // rounded shape. Padding comes after clickable, so the whole padded area responds to taps.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusLg))
                .background(LanvodexDsTheme.colors.surfaceSecondary)
                .clickable(onClick = onClick)
                .padding(
                    horizontal = LanvodexDsTheme.dimens.spacingMd,
                    vertical = LanvodexDsTheme.dimens.spacingLg,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weighted so the chevron lands at the right edge while the label
        // stays vertically centred.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = LanvodexDsTheme.colors.textPrimary,
            style = LanvodexDsTheme.type.labelL,
        )
        // A null contentDescription marks the chevron as decorative, leaving the label text to
        // describe the row.
        Icon(
            painter = painterResource(R.drawable.ds_ic_chevron_right),
            contentDescription = null,
            tint = LanvodexDsTheme.colors.textPrimary,
            modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
        )
    }
}

@Preview
@Composable
private fun AuthChooserPreviewLight() {
    LanvodexDsTheme(darkTheme = false) {
        // The arguments are positional and all have the same type. They map in order to onBack,
        // onHelp, onNewToLanvodex and onFindMyAccount, so reordering the parameters silently rewires
        // them.
        AuthChooserScreen({}, {}, {}, {})
    }
}

@Preview
@Composable
private fun AuthChooserPreviewDark() {
    // This preview differs from the light one only in darkTheme = true, which checks the same
    // colour tokens in the dark palette.
    LanvodexDsTheme(darkTheme = true) {
        AuthChooserScreen({}, {}, {}, {})
    }
}
