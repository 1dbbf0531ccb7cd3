/*
 * Shared Compose building blocks for the phone-claim screens: a header, a back-style circle
 * button, a primary pill CTA, a utility pill, an inline error row and a footer. Each one reads its
 * colors from phoneClaimColors() when it composes and uses fixed dp/sp sizes, so screens that use
 * them look the same. The footer adds no drawing of its own. It passes its label, state flags and
 * padding straight to the CTA button.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Centered title + subhead block.
 */
@Composable
fun PhoneClaimHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    val c = phoneClaimColors()
    // The caller's modifier comes first, so it wraps outside the fixed 24dp top and 16dp side
    // padding. spacedBy(16.dp) puts that gap only between the two texts, not above or below them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 24.dp)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color = c.textPrimary,
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = c.textBody,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}

/**
 * 44dp tap target with a 40dp subtle-fill disc and a 17dp chevron.
 */
@Composable
fun PhoneClaimCircleButton(
    icon: ImageVector = Icons.Filled.ArrowBackIosNew,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = phoneClaimColors()
    // The outer box fixes the layout size at 44dp. The 40dp disc sits centered inside it, leaving
    // 2dp on each side.
    Box(
        modifier = modifier.size(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // clickable comes after clip, so the press ripple is bounded by the circle rather than a
        // square.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(c.subtleFill)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = c.textPrimary,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}

/** Pill CTA; shows a spinner instead of the title while loading. */
@Composable
fun PhoneClaimCTAButton(
    title: String,
    enabled: Boolean,
    loading: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = phoneClaimColors()
    // Only enabled changes the colors; loading does not. An enabled, loading button keeps the
    // primary fill behind its spinner.
    val fill = if (enabled) c.primaryButton else c.subtleFill
    val fg = if (enabled) c.onPrimaryButton else c.textBody
    // The 48dp fixed height keeps the button the same size when the text is swapped for the 24dp
    // spinner.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(CircleShape)
            .background(fill)
            .clickable(enabled = enabled && !loading, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // Taps are off while loading, and the modifier chain above also disables them when not
        // enabled. For example, enabled=true with loading=true gives a non-clickable button, so
        // onTap cannot fire again during a pending action.
        if (loading) {
            CircularProgressIndicator(
                color = c.onPrimaryButton,
                strokeWidth = 2.dp,
                modifier = Modifier.size(24.dp),
            )
        } else {
            Text(
                text = title,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = fg,
            )
        }
    }
}

/** Inline utility pill. */
@Composable
fun PhoneClaimPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = phoneClaimColors()
    // The outer box fixes only the height at 44dp. Its width follows the inner pill, which wraps
    // the text.
    Box(
        modifier = modifier.height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // padding comes after background and clickable, so the 16dp side insets are inside the
        // filled, tappable pill. Its width is the text width plus 32dp.
        Box(
            modifier = Modifier
                .height(40.dp)
                .clip(CircleShape)
                .background(c.subtleFill)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = c.textPrimary,
            )
        }
    }
}

/** Inline error row with a small error glyph. */
@Composable
fun PhoneClaimErrorRow(message: String, modifier: Modifier = Modifier) {
    val c = phoneClaimColors()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier,
    ) {
        // The glyph has no content description because the message text beside it carries the
        // meaning for accessibility services.
        Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null,
            tint = c.error,
            modifier = Modifier.size(14.dp),
        )
        Text(
            text = message,
            fontSize = 14.sp,
            color = c.error,
        )
    }
}

/**
 * Footer holding the primary CTA with horizontal and vertical padding.
 */
@Composable
fun PhoneClaimFooter(
    primaryLabel: String,
    onPrimary: () -> Unit,
    modifier: Modifier = Modifier,
    primaryEnabled: Boolean = true,
    primaryLoading: Boolean = false,
) {
    // This padding is applied before the CTA's own fillMaxWidth, height, clip and background. The
    // pill is therefore inset 16dp from each side, and the footer takes 48 + 2×20 = 88dp of
    // height.
    PhoneClaimCTAButton(
        title = primaryLabel,
        enabled = primaryEnabled,
        loading = primaryLoading,
        onTap = onPrimary,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 20.dp),
    )
}
