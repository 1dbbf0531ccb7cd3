/*
 * Builds the phone-number entry for a settings list and connects it to view-based screens.
 * `bindPhoneNumberSettingRow` puts the composable into a `ComposeView` and adapts a `Runnable`
 * click handler. `shouldShowPhoneNumberRow` lets the caller decide whether to show the row at all.
 * The composable reads three text and divider colors from theme attributes through `themeColor`.
 * It shows the formatted verified phone, or a not-verified message, and uses its own pressed
 * overlay instead of a ripple.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import android.content.Context
import android.util.TypedValue
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneclaim.ClaimBannerState
import com.norvibex.lanvodex.phoneclaim.PhoneClaimAvailability
import com.norvibex.lanvodex.phoneclaim.PhoneFormatter
import com.norvibex.lanvodex.ui.compose.LanvodexTheme
import com.norvibex.lanvodex.ui.compose.lanvodexIsDarkTheme

/**
 * Renders [PhoneNumberSettingRow] into [view]; [onClick] runs when the row is tapped.
 */
fun bindPhoneNumberSettingRow(
    view: ComposeView,
    state: ClaimBannerState,
    onClick: Runnable,
) {
    // `setContent` replaces whatever the view showed before, so calling this again with a newer
    // state redraws the row.
    view.setContent {
        // The Java-style `Runnable` is wrapped in a Kotlin lambda so it matches the composable's
        // `onClick` type.
        PhoneNumberSettingRow(state = state, onClick = { onClick.run() })
    }
}

/**
 * The row is shown only when phone claiming is available, and then only while loading,
 * when a claim is needed, or when there is a verified phone.
 */
fun shouldShowPhoneNumberRow(state: ClaimBannerState): Boolean {
    // Availability is checked first; when it is false, no field of the state can make the row
    // visible.
    if (!PhoneClaimAvailability.isClaimAvailable()) return false
    // An empty `verifiedPhone` counts as absent, so isLoading=false, needsClaim=false and
    // verifiedPhone="" give false.
    return state.isLoading || state.needsClaim || !state.verifiedPhone.isNullOrEmpty()
}

@Composable
fun PhoneNumberSettingRow(
    state: ClaimBannerState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Keying on the context resolves each attribute once per context instead of on every
    // recomposition; a different context resolves it again.
    val primaryColor = remember(ctx) {
        themeColor(ctx, R.attr.chatlistItemPrimaryTextColor)
    }
    val secondaryColor = remember(ctx) {
        themeColor(ctx, R.attr.chatlistItemSecondaryTextColor)
    }
    val dividerColor = remember(ctx) {
        themeColor(ctx, R.attr.chatlistDivider)
    }
    // This check is not remembered, so it is re-evaluated on each recomposition.
    val backgroundColor = if (lanvodexIsDarkTheme()) {
        colorResource(R.color.background_dark)
    } else {
        Color.White
    }
    val pressedBackgroundColor = colorResource(R.color.lanvodex_orange_transparent)
    // The same source is passed to `clickable` below, so `pressed` follows touches on the whole
    // row.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // An empty string becomes null here, so it produces the not-verified subtitle rather than an
    // empty formatted number.
    val verifiedPhone = state.verifiedPhone?.takeIf { it.isNotEmpty() }
    val subtitleText = verifiedPhone
        ?.let {
            // The raw number is passed through `PhoneFormatter` before it is inserted into the
            // verified string.
            stringResource(R.string.phone_number_setting_verified, PhoneFormatter.formattedDisplayPhone(it))
        }
        ?: stringResource(R.string.phone_number_setting_not_verified)

    val base = modifier
        .fillMaxWidth()
        .heightIn(min = 60.dp)
        .background(backgroundColor)

    // This second background is drawn over the base color; while not pressed it is transparent, so
    // only the base shows.
    val backgroundUpdated = base.background(
        if (!pressed) Color.Transparent else pressedBackgroundColor
    )

    // Passing null as the indication removes the default ripple, which leaves the pressed
    // background as the only touch feedback.
    val rowModifier = backgroundUpdated
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )

    // The outer `Box` lets the divider sit at the bottom edge independently of the content row,
    // which is centered within the 60dp minimum height.
    Box(modifier = rowModifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.CenterStart)
                // 15dp left/right, 8dp top/bottom.
                .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 29×29 badge with 5dp corners.
            Box(
                modifier = Modifier
                    .size(29.dp)
                    .background(color = BADGE_BACKGROUND, shape = RoundedCornerShape(5.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_phone_fill),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Color.White,
                )
            }

            // Title + subtitle column — weight 1 so it shrinks to fill remaining space before arrow.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is fixed; only the subtitle depends on the state.
                Text(
                    text = stringResource(R.string.phone_number_setting),
                    color = primaryColor,
                    fontSize = 16.sp,
                )
                Text(
                    text = subtitleText,
                    modifier = Modifier.padding(top = 1.dp),
                    color = secondaryColor,
                    fontSize = 13.sp,
                )
            }

            // Chevron.
            Image(
                painter = painterResource(R.drawable.arrow_icon),
                contentDescription = null,
            )
        }

        // Bottom divider — indented past the badge (15dp padding + 29dp badge = 44dp).
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 44.dp)
                .fillMaxWidth()
                .height(0.66.dp)
                .background(dividerColor),
        )
    }
}

/**
 * Shows the verified layout with a sample number passed through the formatter.
 */
@Preview
@Composable
private fun PhoneNumberSettingRowVerifiedPreview() {
    LanvodexTheme {
        PhoneNumberSettingRow(
            state = ClaimBannerState(
                isLoading = false,
                verifiedPhone = "+15551234567",
                needsClaim = false,
            ),
            onClick = {},
        )
    }
}

@Preview
@Composable
private fun PhoneNumberSettingRowNotVerifiedPreview() {
    // Uses the state's default constructor values, so the subtitle depends on what those defaults
    // are.
    LanvodexTheme {
        PhoneNumberSettingRow(
            state = ClaimBannerState(),
            onClick = {},
        )
    }
}

/**
 * Fixed badge color, used in both light and dark themes.
 */
private val BADGE_BACKGROUND = Color(0xFF60696F)

private fun themeColor(context: Context, attr: Int): Color {
    val tv = TypedValue()
    // With resolveRefs set to true, references are followed, so a color resource ends up in
    // `resourceId` and a literal color ends up in `data`.
    context.theme.resolveAttribute(attr, tv, true)
    // The attribute may resolve to a color resource or to an inline color value.
    return if (tv.resourceId != 0) {
        // Used when `resourceId` is non-zero; the color is looked up from the resource for this
        // context.
        Color(ContextCompat.getColor(context, tv.resourceId))
    } else {
        // If the attribute cannot be resolved at all, `tv.data` stays 0 and the result is fully
        // transparent.
        Color(tv.data)
    }
}
