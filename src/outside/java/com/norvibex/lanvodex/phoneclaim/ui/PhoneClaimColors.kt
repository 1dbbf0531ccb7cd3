package com.norvibex.lanvodex.phoneclaim.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Immutable holder for the phone-claim surfaces' color palette.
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
