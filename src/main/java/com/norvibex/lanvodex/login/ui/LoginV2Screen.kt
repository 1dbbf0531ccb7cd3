/*
 * Builds a two-step phone sign-in screen in Jetpack Compose, where LoginV2Screen shows either the
 * phone-entry step or the code-entry step, chosen by its step argument, inside a shared header and
 * an optional error line. The screen keeps no state of its own. Phone, code, cooldown, loading and
 * every action come from the caller, and each text field hands digit-only edits back through its
 * callback, so the caller's values stay the source of truth. The send and resend controls go
 * through a single gate that joins the caller's canSend flag with !loading. The phone step adds an
 * E.164 check on the dial code plus digits. The preview functions at the end keep local saveable
 * state so the screen can be edited in isolation.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneclaim.ui.PhoneNumberVisualTransformation
import com.lanvodex.designsystem.LanvodexDsTheme
import java.util.Locale

/**
 * Lays the header out as children of one full-width Box. The optional end slot is drawn first,
 * then the back button, then the centered logo, so later children sit above earlier ones where
 * they overlap.
 */
@Composable
fun AuthV2Header(
    showBack: Boolean,
    onBack: () -> Unit,
    end: @Composable (BoxScope.() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(LanvodexDsTheme.dimens.spacingMd),
        contentAlignment = Alignment.TopStart,
    ) {
        // Invoked with the Box as receiver, so the slot can call align itself, as AuthV2HelpAction
        // does with CenterEnd.
        end?.invoke(this)
        // LoginV2Screen sets showBack only for the CODE step, so the phone step has no back
        // control.
        if (showBack) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(LanvodexDsTheme.dimens.iconControlDefaultSize)
                    .background(LanvodexDsTheme.colors.surfaceSecondary, CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ds_ic_chevron_left),
                    contentDescription = "Back",
                    modifier = Modifier.size(LanvodexDsTheme.dimens.iconControlDefaultGlyph),
                    tint = LanvodexDsTheme.colors.textPrimary,
                )
            }
        }
        // The wordmark is aligned to the center of the full-width Box on its own, so it stays
        // centered whether or not the back button is shown.
        Icon(
            painter = painterResource(R.drawable.ds_logo_wordmark),
            contentDescription = "Lanvodex",
            modifier = Modifier
                .align(Alignment.Center)
                .width(76.dp),
            tint = LanvodexDsTheme.colors.textPrimary,
        )
    }
}



/**
 * Shows an informational message in a rounded secondary-surface box. The phone step draws it above
 * the title only when a banner string is supplied.
 */
@Composable
private fun LoginV2Banner(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(LanvodexDsTheme.colors.surfaceSecondary, RoundedCornerShape(LanvodexDsTheme.dimens.inputRadius))
            .padding(LanvodexDsTheme.dimens.spacingSm),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = message,
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyS,
        )
    }
}

/**
 * Holds only raw digits in phone. The grouping the user sees comes from
 * PhoneNumberVisualTransformation, which is built from dialCode, so the stored value and the
 * isLoginV2PhoneValid check never include formatting characters.
 */
@Composable
private fun LoginV2PhoneField(
    phone: String,
    onPhoneChange: (String) -> Unit,
    dialCode: String,
    modifier: Modifier = Modifier,
) {
    // Only the "+1" dial code gets a formatted sample number. Every other code falls back to
    // generic text.
    val placeholder = when (dialCode) {
        "+1" -> "(201) 555-0123"
        else -> "Phone number"
    }
    Row(
        modifier = modifier
            .height(LanvodexDsTheme.dimens.inputHeight)
            .background(LanvodexDsTheme.colors.inputBg, RoundedCornerShape(LanvodexDsTheme.dimens.inputRadius))
            .padding(horizontal = LanvodexDsTheme.dimens.inputPaddingX),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = dialCode,
            color = LanvodexDsTheme.colors.inputText,
            style = LanvodexDsTheme.type.bodyL,
        )
        Spacer(Modifier.width(LanvodexDsTheme.dimens.inputContentGap))
        // weight(1f) lets the input take whatever width is left after the dial code and gap. The
        // placeholder shares this Box because BasicTextField draws no placeholder of its own.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Drawn before the text field, so the field and its cursor sit on top, and it vanishes
            // as soon as one digit is stored.
            if (phone.isEmpty()) {
                Text(
                    text = placeholder,
                    color = LanvodexDsTheme.colors.inputLabel,
                    style = LanvodexDsTheme.type.bodyL,
                )
            }
            // Each edit is cut down to at most 15 digits before it reaches the caller. For
            // example, pasting "+1 (415) 555-1234" stores "14155551234", including the pasted
            // country digit, and 15 matches the E.164 maximum digit count.
            BasicTextField(
                value = phone,
                onValueChange = { v ->
                    onPhoneChange(v.filter { it.isDigit() }.take(15))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("login_v2_phone_field"),
                textStyle = LanvodexDsTheme.type.bodyL.copy(color = LanvodexDsTheme.colors.inputText),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                visualTransformation = PhoneNumberVisualTransformation(dialCode),
                cursorBrush = SolidColor(LanvodexDsTheme.colors.inputBorderFocus),
            )
        }
    }
}

// E.164: a '+', a non-zero leading digit, then 7 to 14 more digits.
private val E164_REGEX = Regex("^\\+[1-9]\\d{7,14}$")

/**
 * Joins the unfiltered dial code to the digits of phone and matches the whole string against
 * E164_REGEX. For example, "+1" and "4155551234" give "+14155551234": a '+', a leading '1', then
 * 10 more digits, which is within 7..14, so it is valid. "+1" and "555" give only 3 digits after
 * the '1', so it fails. A dial code without a leading '+' or one that holds spaces never matches.
 */
fun isLoginV2PhoneValid(dialCode: String, phone: String): Boolean =
    ("$dialCode${phone.filter { it.isDigit() }}").matches(E164_REGEX)

/**
 * Turns a second count into minutes and zero-padded seconds. For example, 27 becomes "0:27" and
 * 125 becomes 2 and 5, which is "2:05". Locale.US keeps the digits ASCII whatever the device
 * locale is. In this file it is only called when cooldownSeconds is above zero.
 */
fun formatResendCountdown(totalSeconds: Int): String {
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format(Locale.US, "%d:%02d", minutes, seconds)
}

/**
 * The passed modifier goes to the inner button, while the outer Box always fills the width and
 * centers both the button and the optional spinner.
 */
@Composable
fun AuthV2PrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Loading overrides enabled, so a pending request both greys the button and stops further
    // taps, even when the caller passes enabled = true.
    val showEnabledStyle = enabled && !loading
    val contentColor = if (showEnabledStyle) LanvodexDsTheme.colors.buttonBlackLabel
    else LanvodexDsTheme.colors.buttonBlackInactiveLabel
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The label is blanked while loading so the spinner drawn after it, centered in the same
        // Box, does not overlap text.
        DsAuthFilledButton(
            label = if (loading) "" else text,
            onClick = onClick,
            containerColor = if (showEnabledStyle) LanvodexDsTheme.colors.buttonBlackBg
            else LanvodexDsTheme.colors.buttonBlackInactiveBg,
            contentColor = contentColor,
            modifier = modifier,
            enabled = showEnabledStyle,
        )
        // The spinner takes the same content color the label would have, which is the inactive
        // label color, because loading always forces the inactive style.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
                color = contentColor,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Takes a six-digit code in a centered field. The SmsOtpCode content type marks it for autofill as
 * an SMS one-time code.
 */
@Composable
private fun LoginV2CodeField(
    code: String,
    onCodeChange: (String) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(LanvodexDsTheme.dimens.inputHeight)
            .background(LanvodexDsTheme.colors.inputBg, RoundedCornerShape(LanvodexDsTheme.dimens.inputRadius)),
        contentAlignment = Alignment.Center,
    ) {
        // Six dots mirror the six-digit cap applied in onValueChange and are shown only while no
        // digit has been entered.
        if (code.isEmpty()) {
            Text(
                text = "••••••",
                color = LanvodexDsTheme.colors.inputLabel,
                style = LanvodexDsTheme.type.headlineS,
            )
        }
        BasicTextField(
            value = code,
            onValueChange = { v ->
                onCodeChange(v.filter { it.isDigit() }.take(6))
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_v2_code_field")
                .semantics { contentType = ContentType.SmsOtpCode },
            textStyle = LanvodexDsTheme.type.headlineS.copy(
                color = LanvodexDsTheme.colors.inputText,
                textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(LanvodexDsTheme.colors.inputBorderFocus),
        )
    }
}

/**
 * Emits its children straight into the caller's Column, so they take the parent's spacedBy gaps.
 * The resend button and the optional call-back link share the resendEnabled gate.
 */
@Composable
private fun LoginV2CodeStep(
    code: String,
    onCodeChange: (String) -> Unit,
    onResendCode: () -> Unit,
    cooldownSeconds: Int,
    onFallbackAction: (() -> Unit)?,
    canSend: Boolean,
    loading: Boolean,
) {
    Text(
        text = "Verify your phone number",
        color = LanvodexDsTheme.colors.textPrimary,
        style = LanvodexDsTheme.type.titleL,
    )
    LoginV2CodeField(code = code, onCodeChange = onCodeChange)
    // The spinner appears under the code field while loading. The field itself stays editable.
    if (loading) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
                color = LanvodexDsTheme.colors.textPrimary,
                strokeWidth = 2.dp,
                trackColor = LanvodexDsTheme.colors.surfaceSecondary,
            )
        }
    }
    // canSend already includes !loading when it comes from LoginV2Screen, so resend waits for both
    // the countdown to finish and any request to complete. For example, with cooldownSeconds 27
    // the button is inactive and labelled with "0:27".
    val resendEnabled = cooldownSeconds <= 0 && canSend
    val resendTitle = if (cooldownSeconds > 0) {
        stringResource(
            R.string.phone_auth_resend_code_timer,
            formatResendCountdown(cooldownSeconds),
        )
    } else {
        stringResource(R.string.phone_auth_resend_code)
    }
    // The enabled parameter is not passed here. When resend is off, the click is replaced with a
    // no-op lambda and the inactive colors are used instead.
    DsAuthFilledButton(
        label = resendTitle,
        onClick = if (resendEnabled) onResendCode else { {} },
        containerColor = if (resendEnabled) LanvodexDsTheme.colors.buttonGrayBg else LanvodexDsTheme.colors.buttonBlackInactiveBg,
        contentColor = if (resendEnabled) LanvodexDsTheme.colors.buttonGrayLabel else LanvodexDsTheme.colors.buttonBlackInactiveLabel,
        modifier = Modifier.testTag("login_v2_resend"),
    )
    // The fallback link is shown only when the caller supplies a handler, and it uses the same
    // cooldown and canSend gate as resend.
    if (onFallbackAction != null) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            LoginV2FlatAction(
                label = "Call me instead",
                enabled = resendEnabled,
                onClick = onFallbackAction,
            )
        }
    }
}

/**
 * Draws the whole sign-in screen from caller-owned values. Its defaults give a US flag, a
 * phone-number title, the other-options link, no help action and no cooldown.
 */
@Composable
fun LoginV2Screen(
    step: LoginV2Step,
    phone: String,
    onPhoneChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    dialCode: String,
    onDialCodeTap: () -> Unit,
    onSendCode: () -> Unit,
    onBack: () -> Unit,
    onOtherSignInOptions: () -> Unit,
    onResendCode: () -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    title: String? = "Enter your phone number",
    subtitle: String? = null,
    showOtherSignIn: Boolean = true,
    loading: Boolean = false,
    cooldownSeconds: Int = 0,
    onFallbackAction: (() -> Unit)? = null,
    banner: String? = null,
    canSend: Boolean = true,
    helpAction: (() -> Unit)? = null,
    selectedCountryFlag: String? = "🇺🇸",
    selectedCountryName: String? = null,
) {
    // Folds loading into the send permission once, so both steps block sending while a request is
    // in flight.
    val effectiveCanSend = canSend && !loading
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LanvodexDsTheme.colors.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A help action is wrapped into a header end slot only when one is given, so without it
        // the header's right side is empty.
        AuthV2Header(
            showBack = step == LoginV2Step.CODE,
            onBack = onBack,
            end = helpAction?.let { action ->
                {
                    AuthV2HelpAction(action)
                }
            },
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = LanvodexDsTheme.dimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingMd),
        ) {
            // Adds extra top space on top of the spacedBy gap that follows it.
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXl))
            when (step) {
                // onOtherSignInOptions is passed as null when showOtherSignIn is false, and the
                // phone step treats null as a reason to hide the link.
                LoginV2Step.PHONE -> LoginV2PhoneStep(
                    title = title,
                    subtitle = subtitle,
                    banner = banner,
                    phone = phone,
                    onPhoneChange = onPhoneChange,
                    dialCode = dialCode,
                    selectedCountryFlag = selectedCountryFlag,
                    selectedCountryName = selectedCountryName,
                    onDialCodeTap = onDialCodeTap,
                    onSendCode = onSendCode,
                    onOtherSignInOptions = if (showOtherSignIn) onOtherSignInOptions else null,
                    enabled = effectiveCanSend,
                    loading = loading,
                )
                LoginV2Step.CODE -> LoginV2CodeStep(
                    code = code,
                    onCodeChange = onCodeChange,
                    onResendCode = onResendCode,
                    cooldownSeconds = cooldownSeconds,
                    onFallbackAction = onFallbackAction,
                    canSend = effectiveCanSend,
                    loading = loading,
                )
            }
            // The error line is drawn below whichever step is showing, centered across the full
            // width, with authErrorAnnouncement applied before the width modifier.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    modifier = Modifier
                        .authErrorAnnouncement()
                        .fillMaxWidth(),
                    color = LanvodexDsTheme.colors.semanticError,
                    style = LanvodexDsTheme.type.bodyS,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}



/**
 * Makes the whole row, label plus chevron, one click target. The chevron has no content
 * description, so only the label is announced.
 */
@Composable
fun AuthV2FlatLinkRow(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = LanvodexDsTheme.dimens.spacingXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = LanvodexDsTheme.colors.buttonFlatPrimaryLabel,
            style = LanvodexDsTheme.type.labelM,
        )
        Spacer(Modifier.width(LanvodexDsTheme.dimens.spacingXs))
        Icon(
            painter = painterResource(R.drawable.ds_ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(LanvodexDsTheme.dimens.iconSm),
            tint = LanvodexDsTheme.colors.buttonFlatPrimaryLabel,
        )
    }
}


/**
 * Builds the country picker pill. Its spoken description comes from the country name, and its
 * visible flag is hidden from accessibility.
 */
@Composable
private fun LoginV2CountryChip(flag: String, countryName: String?, onClick: () -> Unit) {
    // A null or blank name falls back to the generic change-country string. Otherwise the name is
    // formatted into the selected-country string.
    val description = if (countryName.isNullOrBlank()) {
        stringResource(R.string.change_country)
    } else {
        stringResource(R.string.change_country_selected, countryName)
    }
    // Background, clickable and semantics come before the padding, so the whole pill, padding
    // included, is the tap target and carries the description.
    Row(
        modifier = Modifier
            .height(LanvodexDsTheme.dimens.inputHeight)
            .background(LanvodexDsTheme.colors.inputBg, RoundedCornerShape(LanvodexDsTheme.dimens.inputRadius))
            .clickable(onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = LanvodexDsTheme.dimens.inputPaddingX),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.inputContentGap),
    ) {
        // clearAndSetSemantics removes the flag emoji from the accessibility tree, so screen
        // readers read only the chip's description.
        Text(
            text = flag,
            style = LanvodexDsTheme.type.bodyL,
            modifier = Modifier.clearAndSetSemantics {},
        )
        Icon(
            painter = painterResource(R.drawable.ds_ic_chevron_down),
            contentDescription = null,
            modifier = Modifier.size(LanvodexDsTheme.dimens.iconSm),
            tint = LanvodexDsTheme.colors.inputLabel,
        )
    }
}

/**
 * Stacks an optional banner, the title, an optional subtitle, the country and phone row, an
 * optional other-options link and the send button, in that order.
 */
@Composable
private fun LoginV2PhoneStep(
    title: String?,
    subtitle: String?,
    banner: String?,
    phone: String,
    onPhoneChange: (String) -> Unit,
    dialCode: String,
    selectedCountryFlag: String?,
    selectedCountryName: String?,
    onDialCodeTap: () -> Unit,
    onSendCode: () -> Unit,
    onOtherSignInOptions: (() -> Unit)?,

    enabled: Boolean,
    loading: Boolean,
) {
    if (banner != null) {
        LoginV2Banner(banner)
    }
    // A null title still emits an empty Text, which keeps its slot in the parent's spacing.
    Text(
        text = title.orEmpty(),
        color = LanvodexDsTheme.colors.textPrimary,
        style = LanvodexDsTheme.type.titleL,
    )
    if (subtitle != null) {
        Text(
            text = subtitle,
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyM,
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null flag becomes an empty string, so the chip still shows its chevron and stays
        // tappable.
        LoginV2CountryChip(
            flag = selectedCountryFlag ?: "",
            countryName = selectedCountryName,
            onClick = onDialCodeTap,
        )
        LoginV2PhoneField(
            phone = phone,
            onPhoneChange = onPhoneChange,
            dialCode = dialCode,
            modifier = Modifier.weight(1f),
        )
    }
    if (onOtherSignInOptions != null) {
        AuthV2FlatLinkRow(
            label = "Other sign in options",
            onClick = onOtherSignInOptions,
        )
    }
    // Send becomes active only when sending is allowed and the number is valid. For example, with
    // "+1", the digits "4155551234" enable it, while "415" keeps it inactive.
    AuthV2PrimaryButton(
        text = "Send verification text",
        enabled = enabled && isLoginV2PhoneValid(dialCode, phone),
        onClick = onSendCode,
        loading = loading,
    )
}

/**
 * When disabled, taps are ignored through clickable(enabled = false) and the label switches to the
 * tertiary text color.
 */
@Composable
private fun LoginV2FlatAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(LanvodexDsTheme.dimens.spacingSm),
        color = if (enabled) LanvodexDsTheme.colors.buttonFlatPrimaryLabel else LanvodexDsTheme.colors.textTertiary,
        style = LanvodexDsTheme.type.labelM,
    )
}

/**
 * Declared on BoxScope so it can place itself at CenterEnd inside AuthV2Header's Box. clip comes
 * before clickable so the press ripple stays inside the rounded corners.
 */
@Composable
fun BoxScope.AuthV2HelpAction(onHelp: () -> Unit) {
    Text(
        text = stringResource(R.string.auth_entry_help),
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusSm))
            .clickable(onClick = onHelp)
            .padding(LanvodexDsTheme.dimens.spacingXs)
            .testTag("login_v2_help"),
        color = LanvodexDsTheme.colors.textPrimary,
        style = LanvodexDsTheme.type.labelM,
    )
}

@Preview
@Composable
private fun LoginV2PhonePreviewLight() {
    LoginV2Preview(step = LoginV2Step.PHONE, darkTheme = false)
}

@Preview
@Composable
private fun LoginV2CodePreviewDark() {
    LoginV2Preview(step = LoginV2Step.CODE, darkTheme = true)
}

@Preview
@Composable
private fun LoginV2CodeCooldownPreview() {
    // A 27-second cooldown shows the timer label "0:27" with resend and the fallback link both
    // inactive.
    LoginV2Preview(step = LoginV2Step.CODE, darkTheme = false, cooldownSeconds = 27)
}

@Preview
@Composable
private fun LoginV2PhoneLoadingPreview() {
    // Shows a pending send with the banner. Loading blanks the send label, shows the spinner and
    // greys the button.
    LoginV2Preview(step = LoginV2Step.PHONE, darkTheme = true, loading = true, banner = "You were signed out. Sign in again to continue.")
}

/**
 * Feeds LoginV2Screen fixed "+1" values and no-op actions. Phone and code live in rememberSaveable
 * state, so typing in the preview updates the screen through the change callbacks.
 */
@Composable
private fun LoginV2Preview(
    step: LoginV2Step,
    darkTheme: Boolean,
    loading: Boolean = false,
    cooldownSeconds: Int = 0,
    banner: String? = null,
) {
    // "4155551234" with "+1" passes isLoginV2PhoneValid, so the phone previews show an active send
    // button unless loading is set.
    var phone by rememberSaveable { mutableStateOf("4155551234") }
    var code by rememberSaveable { mutableStateOf("") }
    com.lanvodex.designsystem.LanvodexDsTheme(darkTheme = darkTheme) {
        LoginV2Screen(
            step = step,
            phone = phone,
            onPhoneChange = { phone = it },
            code = code,
            onCodeChange = { code = it },
            dialCode = "+1",
            onDialCodeTap = {},
            onSendCode = {},
            onBack = {},
            onOtherSignInOptions = {},
            onResendCode = {},
            banner = banner,
            loading = loading,
            cooldownSeconds = cooldownSeconds,
            helpAction = {},
        )
    }
}
