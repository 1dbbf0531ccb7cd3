/*
 * Supplies the phone-claim palette as one of two fixed PhoneClaimColors sets, chosen by
 * lanvodexIsDarkTheme(). Both sets are private top-level values built once, so callers get the
 * same instance on each call rather than a new object.
 */
package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norvibex.lanvodex.ui.compose.lanvodexIsDarkTheme

/**
 * Colors for the phone-claim feature, with a light and a dark set picked
 * from the app's current theme.
 */
data class PhoneClaimColors(
    val background: Color,
    val foreground: Color,
    val inputBackground: Color,
    val sectionLabel: Color,
    val dim: Color,
    val border: Color,
    val accent: Color,
    val buttonBackground: Color,
    val buttonForeground: Color,
    val buttonOutline: Color,
    val success: Color,
    val danger: Color,
)

/**
 * Composable because it calls lanvodexIsDarkTheme(); a true result picks DarkColors and false
 * picks LightColors.
 */
@Composable
fun phoneClaimColors(): PhoneClaimColors = if (lanvodexIsDarkTheme()) DarkColors else LightColors

/**
 * Color takes packed ARGB with alpha in the top byte, so border (alpha 0x0D) and success (alpha
 * 0x99) are partly transparent while the other fields are opaque.
 */
private val LightColors = PhoneClaimColors(
    background       = Color(0xFFFFFFFF),
    foreground       = Color(0xFF000000),
    inputBackground  = Color(0xFF8E8E8E),
    sectionLabel     = Color(0xFFDCDCDC),
    dim              = Color(0xFFCDCDCD),
    border           = Color(0x0D000000),
    accent           = Color(0xFFFFF9DF),
    buttonBackground = Color(0xFF000000),
    buttonForeground = Color(0xFFFFFFFF),
    buttonOutline    = Color(0xFFFFFFFF),
    success          = Color(0x993C3C43),
    danger           = Color(0xFFFF3B30),
)

/**
 * Mirrors LightColors field by field: background, foreground and the three button colors swap
 * black and white, and border uses alpha 0x1A.
 */
private val DarkColors = PhoneClaimColors(
    background       = Color(0xFF000000),
    foreground       = Color(0xFFFFFFFF),
    inputBackground  = Color(0xFFAEAEAE),
    sectionLabel     = Color(0xFF232323),
    dim              = Color(0xFF323232),
    border           = Color(0x1AFFFFFF),
    accent           = Color(0xFF2D2719),
    buttonBackground = Color(0xFFFFFFFF),
    buttonForeground = Color(0xFF000000),
    buttonOutline    = Color(0xFF000000),
    success          = Color(0x99EBEBF5),
    danger           = Color(0xFFFF453A),
)
