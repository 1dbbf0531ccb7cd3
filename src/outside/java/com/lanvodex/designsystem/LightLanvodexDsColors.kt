/*
 * Supplies the light-mode values for the LanvodexDsColors color tokens as one singleton whose
 * properties are all read-only. The tokens are grouped into brand, semantic, neutral, text,
 * surface, button, input and icon-control colors. Each value is a Compose Color built from a
 * 32-bit ARGB literal: the first byte after 0x is alpha, and the remaining three are red, green
 * and blue. Many tokens repeat another token's hex as a separate literal, so changing one shade
 * means finding and editing its twins by hand.
 */
package com.lanvodex.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Lanvodex Design System — Light mode palette.
 */
object LightLanvodexDsColors : LanvodexDsColors {
    // — Brand —
    override val brandWhite: Color = Color(0xFFF8F8F8)
    override val brandGrey: Color = Color(0xFFE3E3E3)
    override val brandCharcoal: Color = Color(0xFF4A4A4A)
    /**
     * The same 040406 near-black is written out again for neutral1000, textPrimary, buttonBlackBg
     * and several labels. Editing it here changes none of those tokens.
     */
    override val brandBlack: Color = Color(0xFF040406)
    override val brandSoftBlue: Color = Color(0xFFC8DAFF)
    override val brandSkyBlue: Color = Color(0xFF95B8FF)
    override val brandElectricBlue: Color = Color(0xFF5284E9)
    override val brandFluorescentGreen: Color = Color(0xFF39FF14)
    override val brandLiveOrange: Color = Color(0xFFFF4F00)
    override val brandLegacyOrange: Color = Color(0xFFFF6600)
    override val brandTerracotta: Color = Color(0xFFF3B194)

    // — Semantic / status —
    override val semanticError: Color = Color(0xFFC91528)
    override val semanticSuccess: Color = Color(0xFF10752F)
    override val semanticWarning: Color = Color(0xFF8A5A00)
    /**
     * Both destructive and reaction reuse semanticError's C91528 as independent literals.
     */
    override val semanticDestructive: Color = Color(0xFFC91528)
    override val semanticReaction: Color = Color(0xFFC91528)

    // — Neutral scale —
    override val neutral30: Color = Color(0xFFF3F3F3)
    /**
     * The scale darkens as the number rises. neutral30 has F3 (243) in each channel, and
     * neutral1000 ends at the brand near-black.
     */
    override val neutral50: Color = Color(0xFFECECEC)
    override val neutral100: Color = Color(0xFFD0D0D1)
    override val neutral150: Color = Color(0xFFC4C4C5)
    override val neutral250: Color = Color(0xFFB4B4B5)
    override val neutral300: Color = Color(0xFFA6A6A8)
    override val neutral350: Color = Color(0xFF9F9FA1)
    override val neutral400: Color = Color(0xFF9A9A9C)
    override val neutral450: Color = Color(0xFF929294)
    override val neutral500: Color = Color(0xFF7E7E7F)
    override val neutral550: Color = Color(0xFF727274)
    override val neutral600: Color = Color(0xFF646466)
    override val neutral650: Color = Color(0xFF5E5E60)
    override val neutral675: Color = Color(0xFF59595B)
    override val neutral700: Color = Color(0xFF505052)
    override val neutral750: Color = Color(0xFF414142)
    override val neutral900: Color = Color(0xFF1A1A1B)
    /**
     * This is identical to brandBlack, including its slightly blue-tinted 06 in the blue channel.
     */
    override val neutral1000: Color = Color(0xFF040406)

    // — Selection / highlight —
    override val selected: Color = Color(0xFF000000)
    /**
     * The selection and highlight pairs use pure 000000 and FFFFFF, not the brand's 040406 and
     * F8F8F8.
     */
    override val selectedOn: Color = Color(0xFFFFFFFF)
    override val highlight: Color = Color(0xFF000000)
    override val highlightOn: Color = Color(0xFFFFFFFF)

    // — Text colors —
    override val textPrimary: Color = Color(0xFF040406)
    override val textSecondary: Color = Color(0xFF414142)
    override val textTertiary: Color = Color(0xFF646466)
    override val textInactive: Color = Color(0xFFB4B4B5)
    override val textDisabled: Color = Color(0xFFD0D0D1)
    override val textOpacityBlackPrimary: Color = Color(0xFF040406)
    /**
     * These share one base color and vary only in alpha. BF is 191/255, about 75%. The tertiary 9C
     * is about 61%, inactive 4D about 30%, and disabled 2E about 18%. The visible shade therefore
     * depends on the surface drawn underneath.
     */
    override val textOpacityBlackSecondary: Color = Color(0xBF040406)
    override val textOpacityBlackTertiary: Color = Color(0x9C040406)
    override val textOpacityBlackInactive: Color = Color(0x4D040406)
    override val textOpacityBlackDisabled: Color = Color(0x2E040406)
    override val textOpacityWhitePrimary: Color = Color(0xFFF8F8F8)
    /**
     * The white variants use C4 (about 77%) and 96 (about 59%), not the black variants' BF and 9C.
     * Only the inactive and disabled alphas, 4D and 2E, match between the two sets.
     */
    override val textOpacityWhiteSecondary: Color = Color(0xC4F8F8F8)
    override val textOpacityWhiteTertiary: Color = Color(0x96F8F8F8)
    override val textOpacityWhiteInactive: Color = Color(0x4DF8F8F8)
    override val textOpacityWhiteDisabled: Color = Color(0x2EF8F8F8)
    override val textInversePrimary: Color = Color(0xFFF8F8F8)
    override val textInverseSecondary: Color = Color(0xFFC4C4C5)
    override val textInverseTertiary: Color = Color(0xFF9A9A9C)
    override val textInverseInactive: Color = Color(0xFF59595B)
    override val textInverseDisabled: Color = Color(0xFF414142)
    /**
     * This has the same value as textOpacityWhiteInactive.
     */
    override val textInverseOpacityInactive: Color = Color(0x4DF8F8F8)
    override val textLiveForeground: Color = Color(0xFFFF4F00)
    /**
     * The textLiveInverse tokens repeat the textOpacityWhite values exactly, from primary through
     * disabled.
     */
    override val textLiveInversePrimary: Color = Color(0xFFF8F8F8)
    override val textLiveInverseSecondary: Color = Color(0xC4F8F8F8)
    override val textLiveInverseTertiary: Color = Color(0x96F8F8F8)
    override val textLiveInverseInactive: Color = Color(0x4DF8F8F8)
    override val textLiveInverseDisabled: Color = Color(0x2EF8F8F8)
    /**
     * Despite the name, these repeat the translucent textOpacityBlack alphas, so only the primary
     * token is fully opaque.
     */
    override val textOpaquePrimary: Color = Color(0xFF040406)
    override val textOpaqueSecondary: Color = Color(0xBF040406)
    override val textOpaqueTertiary: Color = Color(0x9C040406)
    override val textOpaqueInactive: Color = Color(0x4D040406)
    override val textOpaqueDisabled: Color = Color(0x2E040406)

    // — Surface models —
    override val divider: Color = Color(0xFFD0D0D1)
    override val dividerInverse: Color = Color(0xFF646466)
    override val surfacePrimary: Color = Color(0xFFF8F8F8)
    override val surfaceSecondary: Color = Color(0xFFECECEC)
    override val surfaceTertiary: Color = Color(0xFFE3E3E3)
    /**
     * 404040 is not on the neutral scale; the nearest entry, neutral750, is 414142.
     * surfaceContrast repeats this value.
     */
    override val surfaceInverse: Color = Color(0xFF404040)
    override val surfaceInverseInactive: Color = Color(0xFF727274)
    override val surfaceContrast: Color = Color(0xFF404040)
    override val surfaceDivider: Color = Color(0xFFD0D0D1)
    override val surfaceLive: Color = Color(0xFFFF4F00)

    // — Button orange —
    override val buttonOrangeBg: Color = Color(0xFFFF4F00)
    override val buttonOrangeLabel: Color = Color(0xFFF8F8F8)
    /**
     * With alpha 00 the hover overlay adds nothing on top of the orange background. Pressed uses
     * 0D, which is 13/255 or about 5% black.
     */
    override val buttonOrangeHover: Color = Color(0x00000000)
    override val buttonOrangePressed: Color = Color(0x0D000000)
    override val buttonOrangeInactiveBg: Color = Color(0xFFECECEC)
    override val buttonOrangeInactiveLabel: Color = Color(0xFFB4B4B5)
    override val buttonOrangeDisabledBg: Color = Color(0xFFF3F3F3)
    override val buttonOrangeDisabledLabel: Color = Color(0xFFD0D0D1)

    // — Button black —
    override val buttonBlackBg: Color = Color(0xFF040406)
    override val buttonBlackLabel: Color = Color(0xFFF8F8F8)
    /**
     * These are white overlays on the near-black background: 0D is about 5% and 1A is 26/255,
     * about 10%.
     */
    override val buttonBlackHover: Color = Color(0x0DFFFFFF)
    override val buttonBlackPressed: Color = Color(0x1AFFFFFF)
    override val buttonBlackInactiveBg: Color = Color(0xFFECECEC)
    override val buttonBlackInactiveLabel: Color = Color(0xFFB4B4B5)
    override val buttonBlackDisabledBg: Color = Color(0xFFF3F3F3)
    override val buttonBlackDisabledLabel: Color = Color(0xFFD0D0D1)

    // — Button gray —
    override val buttonGrayBg: Color = Color(0xFFECECEC)
    override val buttonGrayLabel: Color = Color(0xFF040406)
    /**
     * This is the gray button's counterpart to the black button's overlays: black at about 5% for
     * hover and 10% for pressed.
     */
    override val buttonGrayHover: Color = Color(0x0D000000)
    override val buttonGrayPressed: Color = Color(0x1A000000)
    /**
     * The inactive background equals the default ECECEC, so the inactive state differs only by its
     * B4B4B5 label.
     */
    override val buttonGrayInactiveBg: Color = Color(0xFFECECEC)
    override val buttonGrayInactiveLabel: Color = Color(0xFFB4B4B5)
    override val buttonGrayDisabledBg: Color = Color(0xFFF3F3F3)
    override val buttonGrayDisabledLabel: Color = Color(0xFFD0D0D1)

    // — Button flat —
    override val buttonFlatBg: Color = Color(0x00000000)
    override val buttonFlatLabel: Color = Color(0xFF040406)
    override val buttonFlatHover: Color = Color(0x00000000)
    override val buttonFlatHoverLabel: Color = Color(0xFF040406)
    override val buttonFlatPressed: Color = Color(0x00000000)
    override val buttonFlatPressedLabel: Color = Color(0xFF040406)
    override val buttonFlatPrimaryLabel: Color = Color(0xFF040406)
    override val buttonFlatPrimaryHoverLabel: Color = Color(0xFF414142)
    override val buttonFlatPrimaryPressedLabel: Color = Color(0xFF646466)
    override val buttonFlatDestructiveLabel: Color = Color(0xFFC91528)
    /**
     * The destructive label darkens step by step. The red channel goes from C9 (201) to A4 (164)
     * on hover and to 87 (135) when pressed.
     */
    override val buttonFlatDestructiveHoverLabel: Color = Color(0xFFA40F20)
    override val buttonFlatDestructivePressedLabel: Color = Color(0xFF870C1A)
    override val buttonFlatInactiveLabel: Color = Color(0xFFB4B4B5)
    override val buttonFlatDisabledLabel: Color = Color(0xFFD0D0D1)

    // — Input —
    override val inputBorderDefault: Color = Color(0x00000000)
    override val inputBg: Color = Color(0xFFECECEC)
    override val inputBgHover: Color = Color(0xFFE3E3E3)
    override val inputBorderFocus: Color = Color(0xFF040406)
    override val inputLabel: Color = Color(0xFF646466)
    override val inputLabelFloat: Color = Color(0xFF646466)
    override val inputText: Color = Color(0xFF040406)
    override val inputHelper: Color = Color(0xFF646466)
    override val inputError: Color = Color(0xFFC91528)

    // — Icon control —
    override val iconControlBg: Color = Color(0x00000000)
    override val iconControlLabel: Color = Color(0xFF040406)
    override val iconControlHoverBg: Color = Color(0xFFECECEC)
    override val iconControlPressedBg: Color = Color(0xFFE3E3E3)
    override val iconControlDisabledLabel: Color = Color(0xFFD0D0D1)
}
