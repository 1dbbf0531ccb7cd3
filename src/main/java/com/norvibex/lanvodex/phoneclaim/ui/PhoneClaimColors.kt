package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.norvibex.lanvodex.ui.compose.lanvodexIsDarkTheme

/**
 * Immutable holder for the phone-claim surfaces' color palette, with a light and a dark set picked
 * from the app's current theme.
 */
@Immutable
data class PhoneClaimColors(
    val background: Color,
    val textPrimary: Color,
    val textBody: Color,
    val placeholder: Color,
    val otpPlaceholder: Color,
    val subtleFill: Color,
    val announcementBackground: Color,
    val onAnnouncement: Color,
    val primaryButton: Color,
    val onPrimaryButton: Color,
    val textSecondary: Color,
    val error: Color,
)

/**
 * Only picks between two sets built once at file load, so each theme always yields the same
 * instance and no colors are allocated here.
 */
@Composable
fun phoneClaimColors(): PhoneClaimColors = if (lanvodexIsDarkTheme()) DarkColors else LightColors

/**
 * Each Color takes 0xAARRGGBB with alpha in the top byte. Here subtleFill 0x0D000000 is black at
 * 13/255, about 5% opacity.
 */
private val LightColors = PhoneClaimColors(
    background             = Color(0xFFFFFFFF),
    textPrimary            = Color(0xFF000000),
    textBody               = Color(0xFF8E8E8E),
    placeholder            = Color(0xFFDCDCDC),
    otpPlaceholder         = Color(0xFFCDCDCD),
    subtleFill             = Color(0x0D000000),
    announcementBackground = Color(0xFFFFF9DF),
    onAnnouncement         = Color(0xFF000000),
    primaryButton          = Color(0xFF000000),
    onPrimaryButton        = Color(0xFFFFFFFF),
    textSecondary          = Color(0x993C3C43),
    error                  = Color(0xFFFF3B30),
)

/**
 * Field values mirror the light set. subtleFill 0x1AFFFFFF is white at 26/255, about 10%, and 0x99
 * on textSecondary is 153/255, 60%.
 */
private val DarkColors = PhoneClaimColors(
    background             = Color(0xFF000000),
    textPrimary            = Color(0xFFFFFFFF),
    textBody               = Color(0xFFAEAEAE),
    placeholder            = Color(0xFF232323),
    otpPlaceholder         = Color(0xFF323232),
    subtleFill             = Color(0x1AFFFFFF),
    announcementBackground = Color(0xFF2D2719),
    onAnnouncement         = Color(0xFFFFFFFF),
    primaryButton          = Color(0xFFFFFFFF),
    onPrimaryButton        = Color(0xFF000000),
    textSecondary          = Color(0x99EBEBF5),
    error                  = Color(0xFFFF453A),
)
