/*
 * Renders the phone-claim success content by handing PhoneClaimHeader a title built from a string
 * resource with the already-formatted phone number inserted, plus a fixed subtitle; two previews
 * render it inside LanvodexTheme with a sample number.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

/**
 * Success content of the phone-claim flow, showing the claimed [formattedPhone].
 */
@Composable
public fun SuccessScreen(
    formattedPhone: String,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the caller's own modifiers are
    // applied first.
    PhoneClaimHeader(
        title = stringResource(R.string.claim_success_title, formattedPhone),
        subtitle = stringResource(R.string.claim_success_subtitle),
        modifier = modifier.fillMaxWidth(),
    )
}

@Preview
@Composable
private fun SuccessPreview() {
    LanvodexTheme {
        // The sample is passed already formatted, because SuccessScreen inserts the string into
        // the title as given.
        SuccessScreen(formattedPhone = "(555) 555-0100")
    }
}

@Preview
@Composable
private fun SuccessDarkPreview() {
    LanvodexTheme {
        SuccessScreen(formattedPhone = "(555) 555-0100")
    }
}
