/*
 * Draws the sign-in landing screen as one full-screen Compose column, top to bottom: a header row,
 * a form column, a weighted spacer and a footer row. The screen stores no values itself. Email and
 * password come in as arguments, and each edit goes back out through the change callbacks, so the
 * fields show only what the caller passes on the next recomposition. The previews at the end play
 * that caller, keeping the two strings in saveable state inside the design-system theme.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.runtime.saveable.rememberSaveable
import com.norvibex.lanvodex.R
import com.lanvodex.designsystem.LanvodexDsTheme

/**
 * Login landing screen: a header with back button and title, email + password
 * fields, Forgot password link, Sign in (black), OR, Continue with Facebook
 * (gray), and a footer row for other sign-in options pinned at the bottom.
 *
 * **State is hoisted**: the caller owns `email` + `password` and their change
 * callbacks.
 *
 * Stateless and dependency-free: every click target is routed through a
 * callback so the preview can render without DI.
 */
@Composable
internal fun LoginLandingScreen(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    onBack: () -> Unit,
    onForgotPassword: () -> Unit,
    onEmailLogin: () -> Unit,
    onFacebookLogin: () -> Unit,
    onOtherSignInOptions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first so its settings wrap everything. The background is drawn
    // before statusBarsPadding, so surfacePrimary fills the area behind the status bar while the
    // content starts below it.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(LanvodexDsTheme.colors.surfacePrimary)
                .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row owns the back affordance + the "Sign in to your existing
        // account" title.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(LanvodexDsTheme.dimens.spacingMd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Because clickable follows size, the tap area is exactly the iconLg square and not
            // the whole header row.
            Icon(
                painter = painterResource(R.drawable.ds_ic_chevron_left),
                contentDescription = "Back",
                modifier =
                    Modifier
                        .size(LanvodexDsTheme.dimens.iconLg)
                        .clickable(onClick = onBack),
                tint = LanvodexDsTheme.colors.textPrimary,
            )
            // A fixed gap keeps the title from touching the chevron, and the row's
            // CenterVertically lines the two up.
            Spacer(Modifier.width(LanvodexDsTheme.dimens.spacingSm))
            Text(
                text = "Sign in to your existing account",
                color = LanvodexDsTheme.colors.textPrimary,
                style = LanvodexDsTheme.type.titleL,
            )
        }

        // spacedBy puts spacingSm between every pair of children, including the leading spacer, so
        // each field, link, button and divider is evenly separated.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = LanvodexDsTheme.dimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingSm),
            horizontalAlignment = Alignment.Start,
        ) {
            // Counting the header row's bottom padding, the email field sits spacingMd + spacingMd
            // + spacingSm below the title row's content.
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingMd))

            // ── Email ────────────────────────────────────────────────────────
            DsAuthTextField(
                value = email,
                onValueChange = onEmailChange,
                label = stringResource(R.string.login_email_hint),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )

            // ── Password ─────────────────────────────────────────────────────
            DsAuthTextField(
                value = password,
                onValueChange = onPasswordChange,
                label = stringResource(R.string.login_password_hint),
                isPassword = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            // ── Forgot password link, right-aligned underneath the field ─
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The child's align(CenterEnd) overrides the Box's TopStart default and pushes the
                // link to the trailing edge. The Box is only as tall as the text, so the vertical
                // centering changes nothing. Clickable comes after align, so only the text itself
                // can be tapped.
                Text(
                    text = stringResource(R.string.forgot_password),
                    modifier =
                        Modifier
                            .align(Alignment.CenterEnd)
                            .clickable(onClick = onForgotPassword),
                    color = LanvodexDsTheme.colors.buttonFlatLabel,
                    style = LanvodexDsTheme.type.labelL,
                )
            }

            // ── Sign in (black) ───────────────────────────────────────────
            DsAuthFilledButton(
                label = stringResource(R.string.login_email_button_text),
                onClick = onEmailLogin,
                containerColor = LanvodexDsTheme.colors.buttonBlackBg,
                contentColor = LanvodexDsTheme.colors.buttonBlackLabel,
            )

            // ── OR separator ──────────────────────────────────────────────
            DsAuthOrDivider(text = stringResource(R.string.or))

            // ── Continue with Facebook (gray) ─────────────────────────────
            DsAuthFilledButton(
                label = stringResource(R.string.login_facebook_button_text),
                onClick = onFacebookLogin,
                containerColor = LanvodexDsTheme.colors.buttonGrayBg,
                contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
            )
        }

        // Push the footer to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // The weight(1f) spacer above takes all the leftover height, which pins this divider and
        // the footer to the bottom. When the content already fills the height, that spacer shrinks
        // to zero.
        HorizontalDivider(color = LanvodexDsTheme.colors.divider)
        // The modifier order decides coverage. background and clickable come before padding and
        // navigationBarsPadding, so the surfaceSecondary fill and the tap area include both the
        // padding and the navigation-bar inset.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(LanvodexDsTheme.colors.surfaceSecondary)
                    .clickable(onClick = onOtherSignInOptions)
                    .padding(LanvodexDsTheme.dimens.spacingMd)
                    // Inset at the very bottom so the trailing chevron clears the system
                    // navigation bar / gesture-handle area. The status-bar insets are already
                    // applied by the parent column.
                    .navigationBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width the chevron leaves over, so the chevron
            // stays at the trailing edge and a long label wraps instead of pushing it away.
            Text(
                text = stringResource(R.string.other_login),
                modifier = Modifier.weight(1f),
                color = LanvodexDsTheme.colors.textPrimary,
                style = LanvodexDsTheme.type.bodyL,
            )
            // The description is null because the chevron is decorative; the label says what the
            // row does, and the whole row is the click target.
            Icon(
                painter = painterResource(R.drawable.ds_ic_next),
                contentDescription = null,
                modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
                tint = LanvodexDsTheme.colors.textSecondary,
            )
        }
    }
}

/**
 * Both previews share one body and differ only in the dark flag.
 */
@Preview(name = "Login Landing — Light")
@Composable
private fun LoginLandingScreenPreviewLight() = LoginLandingScreenPreview(dark = false)

/**
 * uiMode sets the preview's night configuration, and dark = true passes the flag to the theme
 * explicitly as well.
 */
@Preview(name = "Login Landing — Dark", uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun LoginLandingScreenPreviewDark() = LoginLandingScreenPreview(dark = true)

/**
 * Plays the hoisting caller so that typing works in interactive preview without any other
 * dependencies.
 */
@Composable
private fun LoginLandingScreenPreview(dark: Boolean) {
    // Without this state holder the callbacks would have nowhere to write, and the fields would
    // stay stuck at their first values. rememberSaveable also keeps the text across configuration
    // changes.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Wrapping in the theme lets the LanvodexDsTheme.colors, dimens and type lookups inside the
    // screen resolve, with darkTheme choosing the palette.
    LanvodexDsTheme(darkTheme = dark) {
        // Only the two change callbacks write state. The navigation and login callbacks do nothing
        // here, so taps in the preview have no effect.
        LoginLandingScreen(
            email = email,
            onEmailChange = { email = it },
            password = password,
            onPasswordChange = { password = it },
            onBack = {},
            onForgotPassword = {},
            onEmailLogin = {},
            onFacebookLogin = {},
            onOtherSignInOptions = {},
        )
    }
}
