/*
 * Renders the OTP entry step of the phone claim flow: a header naming the number, one text field
 * laid over a row of placeholder dots, and an optional error row. The text, the enabled flag and
 * the error all come from PhoneClaimState.OtpInput, and each edit is handed up through
 * onOtpChange, so the field only shows what the caller writes back into state. Focus is requested
 * once on entry and again each time isVerifying becomes false, which is also when the field is
 * enabled again. Three previews show the empty, error and partly typed states.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneclaim.Country
import com.norvibex.lanvodex.phoneclaim.PhoneClaimState
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

/** Number of placeholder dots shown while the OTP is still empty. */
private const val DIGIT_COUNT = 6

/**
 * Six 8 dp dots with five 14 dp gaps make a row 48 + 70 = 118 dp wide, so centered in the Box it
 * stays inside the 160 dp field.
 */
private val DOT_DIAMETER = 8.dp
private val DOT_SPACING = 14.dp

/** Fixed width of the OTP input field. */
private val DIGITS_ROW_WIDTH = 160.dp

/**
 * OTP input body. Hosts the focusable OTP field; focus is only requested
 * from `LaunchedEffect`s, never directly during composition.
 */
@Composable
fun OtpInputScreen(
    state: PhoneClaimState.OtpInput,
    onOtpChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = phoneClaimColors()
    // remember keeps one FocusRequester across recompositions, so both effects and the field's
    // modifier refer to the same instance.
    val focusRequester = remember { FocusRequester() }

    // Request focus on first composition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Re-request focus whenever verification is no longer in progress.
    LaunchedEffect(state.isVerifying) {
        // Keyed on isVerifying, so the effect restarts on every change; it does nothing while
        // verifying, and on the first composition with false it requests focus a second time.
        if (!state.isVerifying) focusRequester.requestFocus()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PhoneClaimHeader(
            title = stringResource(R.string.claim_otp_title),
            subtitle = stringResource(
                R.string.claim_otp_subtitle,
                state.countryCode,
                state.formattedPhone,
            ),
        )

        // Placeholder dots sit behind the input field and are hidden once
        // the first digit is typed.
        Box(
            modifier = Modifier.padding(top = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Alpha 0 hides the dots but keeps their space in layout, so the Box keeps the same
            // size when the first digit appears.
            Row(
                modifier = Modifier.alpha(if (state.otp.isEmpty()) 1f else 0f),
                horizontalArrangement = Arrangement.spacedBy(DOT_SPACING),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(DIGIT_COUNT) {
                    Box(
                        modifier = Modifier
                            .size(DOT_DIAMETER)
                            .clip(CircleShape)
                            .background(colors.otpPlaceholder),
                    )
                }
            }

            // The new string goes to onOtpChange unchanged, and this composable does not trim or
            // filter it; KeyboardType.Number only selects the keyboard. The field shows nothing
            // new until state.otp is updated.
            BasicTextField(
                value = state.otp,
                onValueChange = onOtpChange,
                enabled = !state.isVerifying,
                textStyle = TextStyle(
                    color = colors.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 7.sp,
                    textAlign = if (state.otp.isEmpty()) TextAlign.Start else TextAlign.Center,
                ),
                cursorBrush = SolidColor(colors.textPrimary),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                singleLine = true,
                modifier = Modifier
                    .width(DIGITS_ROW_WIDTH)
                    .focusRequester(focusRequester)
                    .testTag("otp_field")
                    .semantics {
                        // Lets autofill offer SMS one-time codes.
                        contentType = ContentType.SmsOtpCode
                    },
            )
        }

        // Only null hides the error row; an empty string still shows it.
        if (state.errorMessage != null) {
            PhoneClaimErrorRow(
                message = state.errorMessage,
                modifier = Modifier.padding(top = 32.dp),
            )
        }
    }
}

/**
 * Empty state: the six dots are visible, the field is enabled and no error row is drawn.
 */
@Preview(showBackground = true)
@Composable
private fun OtpEmptyPreview() {
    LanvodexTheme {
        OtpInputScreen(
            state = PhoneClaimState.OtpInput(phone = "+16505551212", country = Country.defaultCountry("us"), formattedPhone = "650-555-1212"),
            onOtpChange = {},
        )
    }
}

/**
 * Error state: the message appears below the field, 32 dp down, while the dots stay visible
 * because otp is empty.
 */
@Preview(showBackground = true)
@Composable
private fun OtpErrorPreview() {
    LanvodexTheme {
        OtpInputScreen(
            state = PhoneClaimState.OtpInput(
                phone = "+16505551212",
                country = Country.defaultCountry("us"),
                formattedPhone = "650-555-1212",
                errorMessage = "Verification failed. Please try again.",
            ),
            onOtpChange = {},
        )
    }
}

/**
 * Partly typed state with otp "78": the dots are hidden and the two digits are centered; it uses a
 * GB country and a different formatted number in the subtitle.
 */
@Preview(showBackground = true)
@Composable
private fun OtpDarkPreview() {
    LanvodexTheme {
        OtpInputScreen(
            state = PhoneClaimState.OtpInput(
                phone = "+447911123456",
                country = Country.defaultCountry("gb"),
                formattedPhone = "7911 123 456",
                otp = "78",
            ),
            onOtpChange = {},
        )
    }
}
