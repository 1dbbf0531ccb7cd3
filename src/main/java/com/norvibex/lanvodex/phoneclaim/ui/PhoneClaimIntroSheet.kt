/*
 * Shows a modal prompt asking the user to verify a phone number, with a verify action and a
 * postpone action, each wired straight to a caller-supplied callback. PhoneClaimIntroSheet puts
 * the card inside a window-filling Dialog over a translucent scrim. The card is a separate
 * composable so it can be previewed without a dialog. The sheet keeps no visibility state, so the
 * caller decides whether a callback also closes it. System dismissal, scrim taps and the later
 * button all route to onLater.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.ui.compose.LanvodexTheme

/**
 * Full-screen dialog with a dimmed scrim and a bottom-aligned intro card asking the user to
 * verify a phone number. Tapping the scrim counts as "later".
 */
@Composable
public fun PhoneClaimIntroSheet(
    onVerify: () -> Unit,
    onLater: () -> Unit,
) {
    // Turning off usePlatformDefaultWidth lets the content fill the whole window rather than the
    // platform's default dialog width. That way the scrim covers the screen and the card spans
    // edge to edge. A back press or other dismiss request counts as postponing.
    Dialog(
        onDismissRequest = onLater,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The scrim is 40% black with no ripple indication. Remembering the interaction source
        // keeps one instance across recompositions. BottomCenter alignment pins the card to the
        // bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onLater,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Swallows taps on the card so they don't reach the scrim.
            PhoneClaimIntroCard(
                onVerify = onVerify,
                onLater = onLater,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { {} },
                ),
            )
        }
    }
}

/**
 * The caller's modifier comes first, so the sheet's tap-swallowing clickable covers the whole
 * card, padding included. Because the background is drawn before navigationBarsPadding, the card
 * colour extends under the navigation bar while the content stays above it. Only the top corners
 * are rounded, since the bottom sits on the screen edge.
 */
@Composable
internal fun PhoneClaimIntroCard(
    onVerify: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // phoneClaimColors() supplies the background, button and text colours used below.
    val colors = phoneClaimColors()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(colors.background)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // This 8dp adds to the column's 16dp vertical padding, giving 24dp above the announcement.
        // That matches the 24dp gap between the announcement and the buttons.
        PhoneClaimAnnouncementRow(modifier = Modifier.padding(top = 8.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With a 48dp minimum height, a 24dp corner radius makes a full pill. Clipping comes
            // before clickable, so the press ripple stays inside the pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(colors.primaryButton)
                    .clickable(onClick = onVerify),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.claim_verify_phone_number),
                    color = colors.onPrimaryButton,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The secondary button has no background, so only its ripple shows its bounds. It
            // keeps the same 48dp minimum touch height as the primary button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .clickable(onClick = onLater),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.claim_ill_do_it_later),
                    color = colors.textSecondary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The icon's width follows the drawable's aspect ratio at a fixed 36dp height. It has no content
 * description, so accessibility services read only the two texts.
 */
@Composable
private fun PhoneClaimAnnouncementRow(modifier: Modifier = Modifier) {
    val colors = phoneClaimColors()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_mobile_check),
            contentDescription = null,
            modifier = Modifier.height(36.dp),
            tint = colors.onAnnouncement,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.claim_announcement_header),
                color = colors.onAnnouncement,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.claim_announcement_body),
                color = colors.onAnnouncement,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Both previews render the card alone inside LanvodexTheme with no-op callbacks, without the
 * dialog or scrim.
 */
@Preview
@Composable
private fun IntroCardPreview() {
    LanvodexTheme {
        PhoneClaimIntroCard(onVerify = {}, onLater = {})
    }
}

@Preview
@Composable
private fun IntroCardDarkPreview() {
    LanvodexTheme {
        PhoneClaimIntroCard(onVerify = {}, onLater = {})
    }
}
