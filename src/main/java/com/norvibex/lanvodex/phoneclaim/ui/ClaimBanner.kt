/*
 * Draws a full-width, tappable announcement row for the phone-claim feature, with a leading icon,
 * a message and a trailing arrow. All its colors come from one phoneClaimColors() lookup. Taps
 * anywhere on the row go to the caller's onTap. Two previews render it inside LanvodexTheme.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

@Composable
fun ClaimBanner(
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once, so the background and all three foreground elements stay matched.
    val colors = phoneClaimColors()

    // Background and clickable come before padding, so the fill and the touch ripple cover the
    // padded area too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.announcementBackground)
            .clickable(onClick = onTap)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Purely decorative, with no content description, so screen readers announce only the
        // text.
        Icon(
            painter = painterResource(R.drawable.ic_mobile_check),
            contentDescription = null,
            tint = colors.onAnnouncement,
            modifier = Modifier.height(36.dp),
        )
        // Weight 1f gives the text all leftover width, so long text wraps instead of pushing the
        // arrow off the row.
        Text(
            text = stringResource(R.string.claim_banner_text),
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = colors.onAnnouncement,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 22.sp,
        )
        // Same color at half opacity; the auto-mirrored icon flips to point left in right-to-left
        // layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.onAnnouncement.copy(alpha = 0.5f),
            modifier = Modifier.size(20.dp),
        )
    }
}

@Preview
@Composable
private fun ClaimBannerPreview() {
    LanvodexTheme {
        // A no-op tap, so the preview shows layout only.
        ClaimBanner(onTap = {})
    }
}

@Preview
@Composable
private fun ClaimBannerDarkPreview() {
    LanvodexTheme {
        ClaimBanner(onTap = {})
    }
}
