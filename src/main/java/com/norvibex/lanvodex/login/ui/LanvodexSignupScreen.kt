/*
 * Builds the signup screen as a stateless composable: every field value and the dial code come in
 * from the caller, and every edit or tap goes back out through a callback. The root scrolls and
 * stacks three parts in order: a brand header with back and login actions, a column of four input
 * fields with the signup button, and a terms/privacy line. The private header and terms
 * composables only forward the taps they are given. The previews own the field state themselves,
 * so the caller of the real screen must do the same.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.norvibex.lanvodex.R
import com.lanvodex.designsystem.LanvodexDsTheme

// ============================================================================
// Signup screen.
//
// A splash header with a back-arrow row, a login pill top-right and a
// stacked logomark/wordmark, followed by the form fields, a black signup
// button and the terms/privacy links.
// ============================================================================

@Composable
fun LanvodexSignupScreen(
    email: String, onEmailChange: (String) -> Unit,
    name: String, onNameChange: (String) -> Unit,
    password: String, onPasswordChange: (String) -> Unit,
    phone: String, onPhoneChange: (String) -> Unit,
    dialCode: String,
    onDialCodeTap: () -> Unit,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onSignup: () -> Unit,
    onTermsTap: () -> Unit,
    onPrivacyTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local alias so the colors, dimens and type tokens below read from one short name.
    val Theme = LanvodexDsTheme
    // The background is applied before verticalScroll, so it fills the visible area while the
    // header and form scroll inside it when they are taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Theme.colors.surfacePrimary)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ─── Splash header ───────────────────────────────────────────
        SignupSplashHeader(onBack = onBack, onLogin = onLogin)

        // ─── Body fields + CTA ───────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Theme.dimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(Theme.dimens.spacingSm),
            horizontalAlignment = Alignment.Start,
        ) {
            // The text comes from the email parameter and edits go out through onEmailChange, so
            // the field shows whatever the caller stores back into email.
            DsAuthTextField(
                value = email, onValueChange = onEmailChange,
                label = stringResource(R.string.email),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // No keyboardOptions are passed here, so the name field uses whatever default
            // DsAuthTextField gives that parameter.
            DsAuthTextField(
                value = name, onValueChange = onNameChange,
                label = stringResource(R.string.name_signup_hint_text),
                iconRes = R.drawable.ds_ic_account,
            )
            // The isPassword flag and the Password keyboard type are both set, one for how the
            // field shows its text and one for which keyboard opens.
            DsAuthTextField(
                value = password, onValueChange = onPasswordChange,
                label = stringResource(R.string.login_password_hint),
                isPassword = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // The dial code is not editable here: it is only shown in the trailing slot, and
            // tapping it calls onDialCodeTap so the caller can change dialCode and recompose.
            DsAuthTextField(
                value = phone, onValueChange = onPhoneChange,
                label = stringResource(R.string.phone_number_setting),
                iconRes = R.drawable.ds_ic_call,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                trailingIcon = {
                    // Country code chip in the right slot of the field.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .clickable(onClick = onDialCodeTap),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows dialCode exactly as passed, for example "+1" in the previews, with
                        // no formatting.
                        Text(
                            text = dialCode,
                            color = Theme.colors.inputText,
                            style = Theme.type.bodyL,
                        )
                        // A small gap keeps the code text from touching the chevron.
                        Spacer(Modifier.width(Theme.dimens.spacingXs))
                        // The chevron has no content description because the clickable Row already
                        // carries the dial-code text. It is tinted with the label color so it
                        // reads as secondary to the code.
                        Icon(
                            painter = painterResource(R.drawable.ds_ic_chevron_down),
                            contentDescription = null,
                            modifier = Modifier.size(Theme.dimens.iconSm),
                            tint = Theme.colors.inputLabel,
                        )
                    }
                },
            )

            // The parent column's spacedBy also puts spacingSm on both sides of this spacer, so
            // the gap above the button is spacingSm + spacingXs + spacingSm.
            Spacer(Modifier.height(Theme.dimens.spacingXs))

            // Black signup button with next-arrow icon.
            DsAuthFilledButton(
                label = stringResource(R.string.sign_up_caps),
                onClick = onSignup,
                containerColor = Theme.colors.buttonBlackBg,
                contentColor = Theme.colors.buttonBlackLabel,
                iconRes = R.drawable.ds_ic_next,
            )

            // Terms and privacy links.
            SignupTermsBlock(onTermsTap = onTermsTap, onPrivacyTap = onPrivacyTap)
        }
        // This spacer has no size of its own. Its height is the navigation-bar inset, so the end
        // of the scrolled content can be scrolled clear of the system bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * Draws the green brand header. The back icon and the login pill only call onBack and onLogin and
 * hold no state.
 */
@Composable
private fun SignupSplashHeader(
    onBack: () -> Unit,
    onLogin: () -> Unit,
) {
    val Theme = LanvodexDsTheme
    // The green background sits on this outer Box, while the status-bar padding is on the inner
    // Column, so the colour runs up behind the status bar and the content starts below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Theme.colors.brandFluorescentGreen),
    ) {
        // statusBarsPadding comes before the spacingMd padding, so the inset is added first and
        // the regular margin sits inside it.
        Column(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(Theme.dimens.spacingMd),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top row: back arrow (left) + login pill (right).
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back arrow at iconLg size. The clickable area is only the icon's own size.
                Icon(
                    painter = painterResource(R.drawable.ds_ic_chevron_left),
                    contentDescription = "Back",
                    modifier = Modifier
                        .size(Theme.dimens.iconLg)
                        .clickable(onClick = onBack),
                    tint = Theme.colors.brandBlack,
                )
                // The weighted spacer takes all the width left in the row, pushing the login pill
                // to the right edge.
                Spacer(Modifier.weight(1f))
                // background, then clickable, then padding: the white rounded pill and its touch
                // area both include the padding around the label.
                Box(
                    modifier = Modifier
                        .background(
                            Theme.colors.brandWhite,
                            RoundedCornerShape(Theme.dimens.buttonSizeSmallRadius),
                        )
                        .clickable(onClick = onLogin)
                        .padding(
                            horizontal = Theme.dimens.buttonSizeSmallPaddingX,
                            vertical = Theme.dimens.buttonSizeSmallPaddingY,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // uppercase() forces capitals whatever case the string resource has. Kotlin's
                    // uppercase() does not depend on the device locale.
                    Text(
                        text = stringResource(R.string.login_caps).uppercase(),
                        color = Theme.colors.brandBlack,
                        style = Theme.type.overline,
                    )
                }
            }

            // Separates the action row from the centred logo block.
            Spacer(Modifier.height(Theme.dimens.spacingLg))

            // Stacked logomark + wordmark.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logomark carries the app name as its description, so accessibility reads the
                // brand once. The wordmark below has none.
                Image(
                    painter = painterResource(R.drawable.ds_logo_logomark),
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier.size(Theme.dimens.pttButtonLogomarkSize),
                    colorFilter = ColorFilter.tint(Theme.colors.brandBlack),
                )
                Spacer(Modifier.height(Theme.dimens.spacingSm))
                // Only the wordmark's height is fixed, at iconLg. Both images are tinted
                // brandBlack so they match the back arrow and the pill text.
                Image(
                    painter = painterResource(R.drawable.ds_logo_wordmark),
                    contentDescription = null,
                    modifier = Modifier.height(Theme.dimens.iconLg),
                    colorFilter = ColorFilter.tint(Theme.colors.brandBlack),
                )
                Spacer(Modifier.height(Theme.dimens.spacingXs))
                // This tagline is a literal string rather than a resource, so it shows the same
                // text in every locale.
                Text(
                    text = "Walkie Talkie Messenger",
                    style = Theme.type.bodyM,
                    color = Theme.colors.textOpacityBlackSecondary,
                )
                // Extra bottom space inside the green area before the form begins.
                Spacer(Modifier.height(Theme.dimens.spacingLg))
            }
        }
    }
}

/**
 * Renders the policy sentence followed by the two tappable links, centred under the signup button.
 */
@Composable
private fun SignupTermsBlock(
    onTermsTap: () -> Unit,
    onPrivacyTap: () -> Unit,
) {
    val Theme = LanvodexDsTheme
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = Theme.dimens.spacingSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centred so a label that wraps onto several lines stays balanced above the links.
        Text(
            text = stringResource(R.string.policy_label),
            style = Theme.type.bodyS,
            color = Theme.colors.textSecondary,
            textAlign = TextAlign.Center,
        )
        // Of the three texts in this row, only the first and last are clickable. The middle one is
        // the joining word.
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(R.string.term_use),
                style = Theme.type.bodySStrong,
                color = Theme.colors.buttonFlatPrimaryLabel,
                modifier = Modifier.clickable(onClick = onTermsTap),
            )
            // Spaces are added around the "and" resource in code, so the translated word itself
            // should carry none.
            Text(
                text = " ${stringResource(R.string.and)} ",
                style = Theme.type.bodyS,
                color = Theme.colors.textSecondary,
            )
            // Same strong style and flat-button colour as the terms link, so both read as links
            // against the secondary text.
            Text(
                text = stringResource(R.string.privacy_policy),
                style = Theme.type.bodySStrong,
                color = Theme.colors.buttonFlatPrimaryLabel,
                modifier = Modifier.clickable(onClick = onPrivacyTap),
            )
        }
    }
}

// ============================================================================
// Previews — light + dark.
// ============================================================================

@Preview
@Composable
private fun LanvodexSignupScreenPreviewLight() = LanvodexSignupScreenPreview(darkTheme = false)

/**
 * Dark variant of the preview; it differs from the light one only in the darkTheme flag.
 */
@Preview
@Composable
private fun LanvodexSignupScreenPreviewDark() = LanvodexSignupScreenPreview(darkTheme = true)

/**
 * Shared preview body. It holds the four field values itself, standing in for the caller the real
 * screen expects.
 */
@Composable
private fun LanvodexSignupScreenPreview(darkTheme: Boolean) {
    // rememberSaveable state lets typing work in interactive preview, because the change callbacks
    // write back into these vars.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // Wraps the screen in the design-system theme so the Theme tokens resolve for the chosen light
    // or dark mode.
    LanvodexDsTheme(darkTheme = darkTheme) {
        // Every non-field callback is a no-op, and dialCode is fixed at "+1" because no picker is
        // wired here.
        LanvodexSignupScreen(
            email = email, onEmailChange = { email = it },
            name = name, onNameChange = { name = it },
            password = password, onPasswordChange = { password = it },
            phone = phone, onPhoneChange = { phone = it },
            dialCode = "+1",
            onDialCodeTap = { /* preview */ },
            onBack = { /* preview */ },
            onLogin = { /* preview */ },
            onSignup = { /* preview */ },
            onTermsTap = { /* preview */ },
            onPrivacyTap = { /* preview */ },
        )
    }
}
