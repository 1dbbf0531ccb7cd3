/*
 * Renders the phone-entry step: a country pill that opens a picker dialog, and a digit field whose
 * input is cleaned up before it is reported. Display data comes only from the passed `PhoneInput`
 * state. Every edit leaves through `onCountryChange` or `onPhoneChange`. The field shows
 * `state.phoneNumber`, so typed text appears only once the caller feeds the new state back in.
 * Locally the screen keeps just the picker's open flag and a focus requester.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneclaim.Country
import com.norvibex.lanvodex.phoneclaim.PhoneClaimState
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

/**
 * Step 0: Phone number entry. Country-code selector on the left
 * (flag + dialing code + chevron → opens [CountryCodePickerDialog]),
 * then the big placeholder text field on the right.
 *
 * While the phone number is empty, the placeholder text is shown
 * behind the field in the placeholder color.
 *
 * Only digits are kept from typed input; a pasted E.164 number
 * ("+" prefix) sets both country and local number.
 */
@Composable
fun PhoneInputScreen(
    state: PhoneClaimState.PhoneInput,
    onCountryChange: (Country) -> Unit,
    onPhoneChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = phoneClaimColors()
    // Uses `rememberSaveable` so an open picker stays open after a configuration change such as
    // rotation.
    var showCountryPicker by rememberSaveable { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Keyed on `Unit`, so focus is requested once, when the screen enters composition, and not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // Focus the phone field on entry.
        focus.requestFocus()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PhoneClaimHeader(
            title = stringResource(R.string.claim_phone_title),
            subtitle = stringResource(R.string.claim_phone_subtitle),
        )

        // The phone Box below has `weight(1f)`, so it takes all the width the pill leaves after
        // the 8dp gap.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        ) {
            // — country selector pill —
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.subtleFill)
                    .clickable { showCountryPicker = true }
                    .testTag("country_selector")
                    .defaultMinSize(minWidth = 64.dp, minHeight = 40.dp)
                    .padding(vertical = 12.dp)
                    .padding(start = 16.dp, end = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "${state.country.flag} ${state.country.dialingCode}",
                        color = colors.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Has a null content description because the clickable Box around it is the
                    // actual control.
                    Icon(
                        imageVector = Icons.Filled.ArrowDropDown,
                        contentDescription = null,
                        tint = colors.textSecondary,
                        modifier = Modifier
                            .size(24.dp)
                            .testTag("country_caret"),
                    )
                }
            }

            // — phone input —
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Declared before the field in the same Box, so it draws underneath it; the
                // matching font size and weight keep the hint lined up with the typed text.
                if (state.phoneNumber.isEmpty()) {
                    Text(
                        text = stringResource(R.string.claim_phone_placeholder),
                        color = colors.placeholder,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                BasicTextField(
                    value = state.phoneNumber,
                    onValueChange = { raw ->
                        // Paste-handling: if the user pasted a full E.164
                        // number (leading "+"), parse country + local and
                        // apply both. Otherwise treat as plain digits.
                        if (raw.startsWith("+")) {
                            // If parsing returns null, execution falls through to the digit filter
                            // below: the "+" is stripped and the digits stay under the current
                            // country.
                            val parsed = Country.parseE164(raw)
                            if (parsed != null) {
                                val (parsedCountry, parsedLocal) = parsed
                                onCountryChange(parsedCountry)
                                onPhoneChange(parsedLocal)
                                // Returns early, so the parsed local part skips the 15-digit cap
                                // and the leading-1 rule below.
                                return@BasicTextField
                            }
                        }
                        val digits = raw.filter { it in '0'..'9' }
                        // Keep at most 15 digits. A US number entered with its
                        // leading "1" in one go has that "1" dropped.
                        var trimmed = digits.take(15)
                        if (state.country.dialingCode == "+1" &&
                            trimmed.length == 11 &&
                            trimmed.startsWith("1") &&
                            trimmed.length > state.phoneNumber.length + 1
                        ) {
                            // Only a jump of two or more characters in one change, as from a paste
                            // or autofill, reaches here. For example, with an empty field, pasting
                            // "1 (415) 555-0123" gives "14155550123" (11 > 0 + 1), which is sent
                            // as "4155550123". Typing the 11th digit by hand after ten digits
                            // fails the check (11 > 11 is false), so that digit stays.
                            trimmed = trimmed.drop(1)
                        }
                        onPhoneChange(trimmed)
                    },
                    textStyle = TextStyle(
                        color = colors.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    readOnly = state.isSending,
                    cursorBrush = SolidColor(colors.textPrimary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .testTag("phone_number_field"),
                    singleLine = true,
                    visualTransformation = remember(state.country.dialingCode) {
                        // Keyed on the dialing code, so the transformation is rebuilt only when
                        // the country's code changes. As a visual transformation it changes only
                        // what is shown, while the value passed to `onPhoneChange` stays bare
                        // digits.
                        PhoneNumberVisualTransformation(state.country.dialingCode)
                    },
                )
            }
        }

        // Shown only while the state carries a non-null error, centered under the input row.
        state.errorMessage?.let { err ->
            PhoneClaimErrorRow(
                message = err,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 32.dp),
            )
        }
    }

    // Drawn outside the Column as a dialog. Choosing a country reports it and closes the picker,
    // while dismissing closes it with no callback. Neither path touches the phone number.
    if (showCountryPicker) {
        CountryCodePickerDialog(
            onSelect = {
                onCountryChange(it)
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }
}

@Preview
@Composable
private fun PhoneInputEmptyPreview() {
    LanvodexTheme {
    }
}

@Preview
@Composable
private fun PhoneInputErrorPreview() {
    LanvodexTheme {
    }
}

@Preview
@Composable
private fun PhoneInputDarkPreview() {
    LanvodexTheme {
    }
}
