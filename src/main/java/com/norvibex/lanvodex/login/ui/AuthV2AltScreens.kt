/*
 * Stateless Compose screens for an alternate sign-in flow: email-or-username sign-in, the SSO
 * option list, SSO email entry, the Facebook notice, the Facebook blocked-account message,
 * password reset and its confirmation, and a centered progress screen. Every screen except the
 * progress screen renders inside the private scaffold. The scaffold draws a fixed header with a
 * back action and a title, then places the screen's own content in a scrolling column below. The
 * screens keep no state of their own: callers pass in field values and change callbacks, and each
 * button or link only calls the lambda it was given. Button enablement is recomputed from the
 * passed values on every recomposition. Previews at the end use local saveable state or no-op
 * lambdas.
 */
package com.norvibex.lanvodex.login.ui

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.lanvodex.designsystem.LanvodexDsTheme

/**
 * Shared layout for the screens. The caller's modifier goes only on the outer column, so tags or
 * sizes applied by a screen land there and not on the scrolling area. Whatever `content` emits
 * becomes direct children of the inner column and inherits its spacing and horizontal padding.
 */
@Composable
private fun AuthV2AltScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(LanvodexDsTheme.colors.surfacePrimary)
                .statusBarsPadding()
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Placed outside the scrolling column, so the header and its back action stay pinned while
        // the form scrolls.
        AuthV2Header(showBack = true, onBack = onBack)
        // `imePadding` comes before `verticalScroll`, so the keyboard shrinks the scroll viewport
        // instead of adding scrollable padding, and lower fields can still be scrolled into view.
        // The horizontal padding comes after the scroll, so it belongs to the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = LanvodexDsTheme.dimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingMd),
            horizontalAlignment = Alignment.Start,
        ) {
            // The spacer is the first child, so the title sits spacingXl plus one spacingMd gap
            // below the header.
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXl))
            Text(
                text = title,
                color = LanvodexDsTheme.colors.textPrimary,
                style = LanvodexDsTheme.type.titleL,
            )
            // Each element emitted here is separated from the next by spacingMd, because of the
            // column's spacedBy arrangement.
            content()
        }
    }
}

/**
 * Unlike the other screens, this one has no header and no back action, so the user cannot navigate
 * away from it here. It shows an indeterminate spinner with the given text centered on the screen.
 */
@Composable
fun AuthV2ConnectingScreen(
    text: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(LanvodexDsTheme.colors.surfacePrimary)
                .statusBarsPadding()
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            color = LanvodexDsTheme.colors.textPrimary,
            trackColor = LanvodexDsTheme.colors.surfaceSecondary,
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingMd))
        Text(
            text = text,
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyM,
        )
    }
}

/**
 * Both fields are controlled by the caller: typing calls the change callbacks and shows whatever
 * values are passed back. The SSO and Facebook sections appear only when their callbacks are
 * non-null, and the error text appears only when errorMessage is non-null.
 */
@Composable
fun EmailSignInV2Screen(
    emailOrUsername: String,
    onEmailOrUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    onBack: () -> Unit,
    onForgotPassword: () -> Unit,
    onSignIn: () -> Unit,
    onSsoOptions: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    onFacebook: (() -> Unit)? = null,
    /** Shows the sign-in button as busy while true. */
    isLoading: Boolean = false,
) {
    AuthV2AltScaffold(title = "Sign in", onBack = onBack, modifier = modifier) {
        DsAuthTextField(
            value = emailOrUsername,
            onValueChange = onEmailOrUsernameChange,
            label = "Email or username",
            modifier = Modifier.testTag("alt_sign_in_email"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        DsAuthTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = "Password",
            modifier = Modifier.testTag("alt_sign_in_password"),
            isPassword = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                Text(
                    text = "Forgot?",
                    color = LanvodexDsTheme.colors.buttonFlatPrimaryLabel,
                    style = LanvodexDsTheme.type.labelM,
                    modifier =
                        Modifier
                            .clickable(onClick = onForgotPassword)
                            .padding(LanvodexDsTheme.dimens.spacingXs),
                )
            },
        )
        // The identifier must contain a non-whitespace character, but the password only has to be
        // non-empty. For example, "  " with "x" gives a disabled button, while "ann" with " "
        // gives an enabled one. isLoading is passed through unchanged as the button's loading
        // flag.
        AuthV2PrimaryButton(
            text = "Sign in",
            enabled = emailOrUsername.isNotBlank() && password.isNotEmpty(),
            onClick = onSignIn,
            loading = isLoading,
            modifier = Modifier.testTag("alt_sign_in_button"),
        )
        // The default of null hides the SSO row, so callers opt in by passing a callback.
        if (onSsoOptions != null) {
            AuthV2FlatLinkRow(label = "SSO options", onClick = onSsoOptions)
        }
        // The "Or" divider is drawn only together with the Facebook button, so it never appears on
        // its own.
        if (onFacebook != null) {
            DsAuthOrDivider(text = "Or")
            DsAuthFilledButton(
                label = "Continue with Facebook",
                onClick = onFacebook,
                containerColor = LanvodexDsTheme.colors.buttonGrayBg,
                contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
                modifier = Modifier.testTag("alt_sign_in_facebook"),
            )
        }
        // The error is placed after all buttons. An empty string still composes an empty Text
        // element, because only null hides it.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = LanvodexDsTheme.colors.semanticError,
                style = LanvodexDsTheme.type.bodyS,
                textAlign = TextAlign.Center,
                modifier =
                    Modifier
                        .authErrorAnnouncement()
                        .fillMaxWidth(),
            )
        }
    }
}

/**
 * Both buttons are always enabled and use the same gray styling. Neither reads any input.
 */
@Composable
fun SsoOptionsV2Screen(
    onBack: () -> Unit,
    onEmailSso: () -> Unit,
    onFacebook: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthV2AltScaffold(title = "SSO options", onBack = onBack, modifier = modifier) {
        DsAuthFilledButton(
            label = "Sign in with email",
            onClick = onEmailSso,
            containerColor = LanvodexDsTheme.colors.buttonGrayBg,
            contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
        )
        DsAuthFilledButton(
            label = "Sign in with Facebook",
            onClick = onFacebook,
            containerColor = LanvodexDsTheme.colors.buttonGrayBg,
            contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
        )
    }
}

@Composable
fun SsoEmailV2Screen(
    email: String,
    onEmailChange: (String) -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthV2AltScaffold(title = "Sign in with email", onBack = onBack, modifier = modifier) {
        DsAuthTextField(
            value = email,
            onValueChange = onEmailChange,
            label = "Email address",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The button is enabled only when the trimmed text matches Android's EMAIL_ADDRESS
        // pattern. The trim affects only this check: text with surrounding spaces enables the
        // button, while onContinue receives no value and the caller's email state still holds the
        // spaces.
        AuthV2PrimaryButton(
            text = "Continue with SSO",
            enabled = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches(),
            onClick = onContinue,
        )
    }
}

/**
 * A notice screen. "Continue with Facebook" is always enabled, and "Skip" is styled as the
 * secondary gray button.
 */
@Composable
fun FacebookSignInV2Screen(
    onBack: () -> Unit,
    onContinueWithFacebook: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthV2AltScaffold(title = "Sign in with Facebook", onBack = onBack, modifier = modifier) {
        Text(
            text = "Lanvodex collects data related to Facebook login to enable functionality required to use the service.",
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyM,
        )
        AuthV2PrimaryButton(text = "Continue with Facebook", enabled = true, onClick = onContinueWithFacebook)
        DsAuthFilledButton(
            label = "Skip",
            onClick = onSkip,
            containerColor = LanvodexDsTheme.colors.buttonGrayBg,
            contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
        )
    }
}

@Composable
fun FacebookBlockedV2Screen(
    message: String?,
    onBack: () -> Unit,
    onCreateAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tag is added to the caller's modifier, which the scaffold places on the outer
    // column, so the tag marks the whole screen.
    AuthV2AltScaffold(
        title = "We couldn\u2019t find your account",
        onBack = onBack,
        modifier = modifier.testTag("alt_sign_in_fb_blocked"),
    ) {
        // The default text is used when message is null, empty or whitespace only. For example, "
        // " shows the default sentence, while any other text is shown exactly as given.
        val body =
            if (message.isNullOrBlank()) {
                "No Lanvodex account is linked to this Facebook login, and new accounts can\u2019t be created this way."
            } else {
                message
            }
        Text(
            text = body,
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyM,
        )
        AuthV2PrimaryButton(
            text = "Create a new account",
            enabled = true,
            onClick = onCreateAccount,
            modifier = Modifier.testTag("alt_sign_in_fb_blocked_create"),
        )
        // "Back to sign in" calls the same onBack as the header's back action, so both lead to the
        // same place.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                text = "Back to sign in",
                color = LanvodexDsTheme.colors.buttonFlatPrimaryLabel,
                style = LanvodexDsTheme.type.labelM,
                modifier =
                    Modifier
                        .clickable(onClick = onBack)
                        .padding(LanvodexDsTheme.dimens.spacingSm),
            )
        }
    }
}

/**
 * The button needs any non-whitespace character. No email format check is done here, unlike
 * SsoEmailV2Screen, because a username is also accepted.
 */
@Composable
fun ResetPasswordV2Screen(
    emailOrUsername: String,
    onEmailOrUsernameChange: (String) -> Unit,
    onBack: () -> Unit,
    onSendResetEmail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthV2AltScaffold(title = "Reset your password", onBack = onBack, modifier = modifier) {
        DsAuthTextField(
            value = emailOrUsername,
            onValueChange = onEmailOrUsernameChange,
            label = "Email or username",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        AuthV2PrimaryButton(
            text = "Send reset email",
            enabled = emailOrUsername.isNotBlank(),
            onClick = onSendResetEmail,
        )
    }
}

@Composable
fun ResetSentV2Screen(
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The header back action and the "Sign in" link call separate callbacks, so the caller decides
    // where each one goes.
    AuthV2AltScaffold(title = "Reset email sent!", onBack = onBack, modifier = modifier) {
        Text(
            text = "Check your inbox for instructions to reset your password.",
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyM,
        )
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                text = "Sign in",
                color = LanvodexDsTheme.colors.buttonFlatPrimaryLabel,
                style = LanvodexDsTheme.type.labelM,
                modifier =
                    Modifier
                        .clickable(onClick = onSignIn)
                        .padding(LanvodexDsTheme.dimens.spacingSm),
            )
        }
    }
}

@Preview
@Composable
private fun EmailSignInV2PreviewLight() {
    // Saveable local state makes the fields editable in interactive preview. The sign-in button
    // turns enabled once both fields hold qualifying text.
    var email by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    LanvodexDsTheme(darkTheme = false) {
        EmailSignInV2Screen(
            emailOrUsername = email,
            onEmailOrUsernameChange = { email = it },
            password = pw,
            onPasswordChange = { pw = it },
            onBack = { },
            onForgotPassword = { },
            onSignIn = { },
            onSsoOptions = { },
        )
    }
}

/**
 * Fixed empty values with no-op change callbacks, so the sign-in button stays disabled. Passing
 * onFacebook shows the divider and the Facebook button.
 */
@Preview
@Composable
private fun EmailSignInV2FacebookPreviewLight() {
    LanvodexDsTheme(darkTheme = false) {
        EmailSignInV2Screen(
            emailOrUsername = "",
            onEmailOrUsernameChange = { },
            password = "",
            onPasswordChange = { },
            onBack = { },
            onForgotPassword = { },
            onSignIn = { },
            onSsoOptions = { },
            onFacebook = { },
        )
    }
}

@Preview
@Composable
private fun FacebookBlockedV2PreviewDark() {
    // A null message shows the blocked screen's default explanation.
    LanvodexDsTheme(darkTheme = true) {
        FacebookBlockedV2Screen(
            message = null,
            onBack = { },
            onCreateAccount = { },
        )
    }
}

@Preview
@Composable
private fun SsoOptionsV2PreviewDark() {
    LanvodexDsTheme(darkTheme = true) {
        SsoOptionsV2Screen(
            onBack = { },
            onEmailSso = { },
            onFacebook = { },
        )
    }
}

@Preview
@Composable
private fun FacebookSignInV2PreviewLight() {
    LanvodexDsTheme(darkTheme = false) {
        FacebookSignInV2Screen(
            onBack = { },
            onContinueWithFacebook = { },
            onSkip = { },
        )
    }
}

@Preview
@Composable
private fun AuthV2ConnectingPreviewDark() {
    LanvodexDsTheme(darkTheme = true) {
        // Shows the progress screen in the dark theme.
        AuthV2ConnectingScreen(text = "Connecting...")
    }
}

@Preview
@Composable
private fun ResetPasswordV2PreviewLight() {
    // The same saveable pattern as the sign-in preview, so the send button enables once non-blank
    // text is typed.
    var email by rememberSaveable { mutableStateOf("") }
    LanvodexDsTheme(darkTheme = false) {
        ResetPasswordV2Screen(
            emailOrUsername = email,
            onEmailOrUsernameChange = { email = it },
            onBack = { },
            onSendResetEmail = { },
        )
    }
}
