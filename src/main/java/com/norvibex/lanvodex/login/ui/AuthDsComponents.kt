/*
 * Shared building blocks for the login screens: a single-line input field with an optional leading
 * icon, password masking and a trailing slot; a horizontal rule with a centered label; and a
 * full-width filled button with an optional trailing icon. Sizes, colors and text styles all come
 * from LanvodexDsTheme. The caller owns every piece of state, so the field shows only what it is
 * passed and reports edits back through onValueChange.
 */
package com.norvibex.lanvodex.login.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.lanvodex.designsystem.LanvodexDsTheme

/**
 * Stateless field whose value changes on screen only when the caller feeds the new text back in.
 * The row holds, in order, an optional icon with a gap after it, a weighted box holding the
 * placeholder and the editable text, and an optional gap followed by the trailing content.
 */
@Composable
fun DsAuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
    isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(LanvodexDsTheme.dimens.inputHeight)
            .background(
                color = LanvodexDsTheme.colors.inputBg,
                shape = RoundedCornerShape(LanvodexDsTheme.dimens.inputRadius),
            )
            .padding(horizontal = LanvodexDsTheme.dimens.inputPaddingX),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so screen readers skip it. The gap after it is
        // added only together with the icon, so a field without an icon starts its text right at
        // the horizontal padding.
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
                tint = LanvodexDsTheme.colors.inputLabel,
            )
            Spacer(modifier = Modifier.width(LanvodexDsTheme.dimens.inputContentGap))
        }

        // weight(1f) gives this box all the width the icon and trailing content leave over. The
        // placeholder and the text field share the box, so they start at the same left edge.
        Box(
            modifier = Modifier.weight(1f),
        ) {
            // Placeholder is drawn underneath the field while it is empty
            if (value.isEmpty()) {
                Text(
                    text = label,
                    style = LanvodexDsTheme.type.bodyL,
                    color = LanvodexDsTheme.colors.inputLabel,
                )
            }
            // Masking is only visual: PasswordVisualTransformation changes how the text is drawn,
            // while onValueChange still receives the real characters. The cursor uses the focus
            // border color.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = LanvodexDsTheme.type.bodyL.copy(color = LanvodexDsTheme.colors.inputText),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = keyboardOptions,
                cursorBrush = SolidColor(LanvodexDsTheme.colors.inputBorderFocus),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // As with the leading icon, the gap is added only when trailing content exists, so the
        // text box can reach the right padding.
        if (trailingIcon != null) {
            Spacer(modifier = Modifier.width(LanvodexDsTheme.dimens.inputContentGap))
            trailingIcon()
        }
    }
}

/**
 * Both rules have weight 1f, so after the label is measured they split the leftover width equally,
 * which keeps the label centered in the row.
 */
@Composable
fun DsAuthOrDivider(
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = LanvodexDsTheme.dimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LanvodexDsTheme.colors.divider,
        )
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = LanvodexDsTheme.dimens.spacingSm),
            style = LanvodexDsTheme.type.labelM,
            color = LanvodexDsTheme.colors.textTertiary,
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LanvodexDsTheme.colors.divider,
        )
    }
}

/**
 * The caller chooses both colors, and there are no theme defaults for them.
 */
@Composable
fun DsAuthFilledButton(
    label: String,
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(LanvodexDsTheme.dimens.buttonSizeLargeRadius)
    // The disabled colors are set to the enabled ones, so a disabled button looks the same as an
    // active one, but it still ignores clicks.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(LanvodexDsTheme.dimens.buttonSizeLargeHeight),
        shape = shape,
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor,
            disabledContentColor = contentColor,
        ),
    ) {
        Text(
            text = label,
            style = LanvodexDsTheme.type.labelL,
        )
        // The icon comes after the label. It is given no tint, so it takes the button's content
        // color.
        if (iconRes != null) {
            Spacer(modifier = Modifier.width(LanvodexDsTheme.dimens.spacingXs))
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(LanvodexDsTheme.dimens.iconSm),
            )
        }
    }
}
