/*
 * Renders the phone claim flow as one stateless composable that redraws from whichever
 * PhoneClaimState variant the caller passes in. The header, the animated body and the footer all
 * branch on that same state, and every user action leaves only through the callback parameters, so
 * the caller owns all transitions between steps. The body picks the sub-screen for the current
 * variant and cross-fades between variants, while the footer supplies the step's single primary
 * action. The previews at the end render each variant, plus a dark-mode variant, with no-op
 * callbacks.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import android.content.res.Configuration
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneclaim.Country
import com.norvibex.lanvodex.phoneclaim.PhoneClaimState
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

/**
 * Full phone claim screen — orchestrates all 3 sub-screen states with
 * top-level animated transitions and a footer.
 *
 * Layout:
 * - Header row (back + help) at top
 * - AnimatedContent for screen transitions (fade + scale)
 * - Vertically scrolling Column for screen body
 * - PhoneClaimFooter for primary buttons
 *
 * @param state Current claim state.
 * @param onBack Dismiss claim screen.
 * @param onHelp Show help / carrier info.
 * @param onCountryChange Country selected.
 * @param onPhoneChange Phone input changed.
 * @param onSendCode Trigger OTP send.
 * @param onOtpChange OTP input changed.
 * @param onResendCode Trigger OTP resend.
 * @param onDone Dismiss on success.
 * @param modifier Modifier.
 */
@Composable
fun PhoneClaimScreen(
    state: PhoneClaimState,
    onBack: () -> Unit,
    onHelp: () -> Unit,
    onCountryChange: (Country) -> Unit,
    onPhoneChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onOtpChange: (String) -> Unit,
    onResendCode: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colors are read once per recomposition here, and only the background from this set is used
    // directly in this function.
    val colors = phoneClaimColors()

    // The outer Column stacks three children. The body is given weight(1f) so it takes all height
    // left over, which pins the header to the top and the footer to the bottom while only the body
    // scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row (back + help) — non-scrollable
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // On Success neither header button is drawn, so the footer's Done button is the only
            // way out of that step. The two checks are separate, so the Spacer still sits between
            // them.
            if (state !is PhoneClaimState.Success) {
                PhoneClaimCircleButton(
                    icon = Icons.Filled.ArrowBackIosNew,
                    contentDescription = "Back",
                    onClick = onBack,
                    modifier = Modifier.testTag("claim_back_button"),
                )
            }

            // The weighted Spacer takes the row's free width, which pushes the help pill to the
            // trailing edge even when the back button is absent.
            Spacer(modifier = Modifier.weight(1f))

            if (state !is PhoneClaimState.Success) {
                PhoneClaimPillButton(
                    text = stringResource(R.string.claim_help),
                    onClick = onHelp,
                )
            }
        }

        // Animated screen transitions
        AnimatedContent(
            targetState = state,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            transitionSpec = {
                (fadeIn(
                    animationSpec = tween(durationMillis = 350),
                ) + scaleIn(
                    animationSpec = tween(durationMillis = 350),
                    initialScale = 0.96f,
                ))
                .togetherWith(
                    fadeOut(
                        animationSpec = tween(durationMillis = 250),
                    ) + scaleOut(
                        animationSpec = tween(durationMillis = 250),
                        targetScale = 0.96f,
                    )
                )
            },
            label = "claimStep",
            contentKey = { it::class },
        ) { targetState ->
            // Column + verticalScroll + padding for the screen body
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 24.dp)
                    .padding(horizontal = 20.dp),
            ) {
                // This branches on the lambda's targetState and not on the outer state, so during
                // a transition the outgoing content keeps drawing its own old variant. Because
                // contentKey is the variant's class, edits inside one step (for example, typing a
                // digit in PhoneInput) recompose in place without animating. Only a change of
                // variant runs the 350 ms fade and scale-in from 0.96 against the 250 ms fade and
                // scale-out. Each content key composes its own scroll state, so a new step starts
                // unscrolled.
                when (targetState) {
                    is PhoneClaimState.PhoneInput -> {
                        // Only the country and phone callbacks reach the body here; sending the
                        // code is wired to the footer instead.
                        PhoneInputScreen(
                            state = targetState,
                            onCountryChange = onCountryChange,
                            onPhoneChange = onPhoneChange,
                        )
                    }
                    is PhoneClaimState.OtpInput -> {
                        // The body only edits the code. Resending lives in the footer, which reads
                        // the cooldown and resend flags from the same state.
                        OtpInputScreen(
                            state = targetState,
                            onOtpChange = onOtpChange,
                        )
                    }
                    is PhoneClaimState.Success -> {
                        // The success body needs only the display-formatted number; no callbacks
                        // are passed in.
                        SuccessScreen(
                            formattedPhone = targetState.formattedPhone,
                        )
                    }
                }
            }
        }

        // Footer with the primary button for the current step
        when (state) {
            is PhoneClaimState.PhoneInput -> {
                // The footer's enabled and loading flags are passed straight through from the
                // state, so validation and send progress are decided by whatever builds
                // PhoneInput.
                PhoneClaimFooter(
                    primaryLabel = stringResource(R.string.claim_send_code),
                    onPrimary = onSendCode,
                    primaryEnabled = state.isValid,
                    primaryLoading = state.isSending,
                )
            }
            is PhoneClaimState.OtpInput -> {
                // While any cooldown remains, the button is disabled with a no-op click and its
                // label is filled from cooldownText. For example, resendCooldownSeconds = 120
                // takes this branch.
                if (state.resendCooldownSeconds > 0) {
                    // Disabled button showing the remaining cooldown
                    PhoneClaimFooter(
                        primaryLabel = stringResource(R.string.claim_otp_resend_cooldown, state.cooldownText),
                        onPrimary = {},
                        primaryEnabled = false,
                    )
                } else {
                    // This branch runs once the cooldown is zero or below. Even then, the button
                    // is enabled only when canResend is true, and isResending drives its loading
                    // flag.
                    PhoneClaimFooter(
                        primaryLabel = stringResource(R.string.claim_otp_resend),
                        onPrimary = onResendCode,
                        primaryEnabled = state.canResend,
                        primaryLoading = state.isResending,
                    )
                }
            }
            is PhoneClaimState.Success -> {
                // Only the label and Done callback are set here, so enabled and loading stay at
                // the footer's defaults.
                PhoneClaimFooter(
                    primaryLabel = stringResource(R.string.claim_done),
                    onPrimary = onDone,
                )
            }
        }
    }
}

// ── Preview ──────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFF6FBFA)
@Composable
private fun ClaimScreenPhoneInputPreview() {
    // This preview shows the phone step with a full ten-digit number, which exercises the
    // send-code footer as its state flags resolve.
    LanvodexTheme {
        PhoneClaimScreen(
            state = PhoneClaimState.PhoneInput(
                country = Country.defaultCountry("us"),
                phoneNumber = "5125551212",
            ),
            onBack = {},
            onHelp = {},
            onCountryChange = {},
            onPhoneChange = {},
            onSendCode = {},
            onOtpChange = {},
            onResendCode = {},
            onDone = {},
        )
    }
}

/**
 * Shows a partly entered code plus an error message, to check the error layout next to the
 * entered digits.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF6FBFA)
@Composable
private fun ClaimScreenOtpPreview() {
    // Because resendCooldownSeconds is 120, this preview also renders the footer's disabled
    // cooldown branch rather than the resend button.
    LanvodexTheme {
        PhoneClaimScreen(
            state = PhoneClaimState.OtpInput(
                phone = "+15125551212",
                country = Country.defaultCountry("us"),
                formattedPhone = "+1 (512) 555-1212",
                otp = "123",
                resendCooldownSeconds = 120,
                errorMessage = "Invalid code.",
            ),
            onBack = {},
            onHelp = {},
            onCountryChange = {},
            onPhoneChange = {},
            onSendCode = {},
            onOtpChange = {},
            onResendCode = {},
            onDone = {},
        )
    }
}

/**
 * This preview shows the Success step, where the header has no buttons and the footer shows only
 * Done.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF6FBFA)
@Composable
private fun ClaimScreenSuccessPreview() {
    LanvodexTheme {
        PhoneClaimScreen(
            state = PhoneClaimState.Success(
                formattedPhone = "+1 (512) 555-1212",
            ),
            onBack = {},
            onHelp = {},
            onCountryChange = {},
            onPhoneChange = {},
            onSendCode = {},
            onOtpChange = {},
            onResendCode = {},
            onDone = {},
        )
    }
}

/**
 * The night UI mode and dark background color let the theme's dark palette be checked against the
 * phone step.
 */
@Preview(
    showBackground = true,
    backgroundColor = 0xFF0F1211,
    uiMode = Configuration.UI_MODE_NIGHT_YES,
)
/**
 * The short three-digit number here shows a partly typed phone step in dark mode.
 */
@Composable
private fun ClaimScreenDarkPreview() {
    // This preview uses the same no-op callbacks as the others, so buttons render but do nothing.
    LanvodexTheme {
        PhoneClaimScreen(
            state = PhoneClaimState.PhoneInput(
                country = Country.defaultCountry("us"),
                phoneNumber = "512",
            ),
            onBack = {},
            onHelp = {},
            onCountryChange = {},
            onPhoneChange = {},
            onSendCode = {},
            onOtpChange = {},
            onResendCode = {},
            onDone = {},
        )
    }
}
