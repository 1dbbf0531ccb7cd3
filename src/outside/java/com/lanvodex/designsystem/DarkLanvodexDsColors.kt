/*
 * Holds the fixed dark-theme color values as a singleton that implements LanvodexDsColors, so any
 * code that takes that interface can use these colors. Brand, semantic and neutral base colors
 * come first, and the role colors after them (text, surface, button, input, icon control) are
 * built from those. A few role colors reference an earlier property, so changing that property
 * changes them too. Most role colors repeat a hex literal instead, so matching values must be
 * edited one by one. Kotlin initializes the properties in declaration order, which is why each
 * referenced property is declared above its users.
 */
package com.lanvodex.designsystem

import androidx.compose.ui.graphics.Color

/** Dark theme color tokens. */
object DarkLanvodexDsColors : LanvodexDsColors {
    // Brand
    override val brandWhite: Color = Color(0xFFf8f8f8)
    /**
     * The Long constructor reads each literal as 0xAARRGGBB, so the leading FF makes every brand
     * color fully opaque and only the last six digits set the hue.
     */
    override val brandGrey: Color = Color(0xFFe3e3e3)
    override val brandCharcoal: Color = Color(0xFF4a4a4a)
    override val brandBlack: Color = Color(0xFF040406)
    override val brandSoftBlue: Color = Color(0xFFc8daff)
    override val brandSkyBlue: Color = Color(0xFF95B8FF)
    override val brandElectricBlue: Color = Color(0xFF5284E9)
    override val brandFluorescentGreen: Color = Color(0xFF39FF14)
    override val brandLiveOrange: Color = Color(0xFFff4f00)
    override val brandLegacyOrange: Color = Color(0xFFff6600)
    override val brandTerracotta: Color = Color(0xFFf3b194)
    
    // Semantic
    override val semanticError: Color = Color(0xFFff625a)
    override val semanticSuccess: Color = Color(0xFF55c878)
    override val semanticWarning: Color = Color(0xFFffbe3d)
    /**
     * semanticDestructive and semanticReaction repeat the semanticError literal rather than
     * referencing it, so editing semanticError alone leaves these two unchanged.
     */
    override val semanticDestructive: Color = Color(0xFFff625a)
    override val semanticReaction: Color = Color(0xFFff625a)
    
    // Neutral
    override val neutral30: Color = Color(0xFFf3f3f3)
    /**
     * Neutral values get darker as the number grows, from f3f3f3 at neutral30 to 040406 at
     * neutral1000.
     */
    override val neutral50: Color = Color(0xFFececec)
    override val neutral100: Color = Color(0xFFd0d0d1)
    override val neutral150: Color = Color(0xFFc4c4c5)
    override val neutral250: Color = Color(0xFFb4b4b5)
    override val neutral300: Color = Color(0xFFa6a6a8)
    override val neutral350: Color = Color(0xFF9f9fa1)
    override val neutral400: Color = Color(0xFF9a9a9c)
    override val neutral450: Color = Color(0xFF929294)
    override val neutral500: Color = Color(0xFF7e7e7f)
    override val neutral550: Color = Color(0xFF727274)
    override val neutral600: Color = Color(0xFF646466)
    override val neutral650: Color = Color(0xFF5e5e60)
    override val neutral675: Color = Color(0xFF59595b)
    override val neutral700: Color = Color(0xFF505052)
    override val neutral750: Color = Color(0xFF414142)
    override val neutral900: Color = Color(0xFF1a1a1b)
    /**
     * Holds the same literal as brandBlack, as a separate value.
     */
    override val neutral1000: Color = Color(0xFF040406)
    // Selected / highlight
    override val selected: Color = Color(0xFFFFFFFF)
    /**
     * Each "On" color is opaque black, paired with the opaque white selected or highlight color
     * above it.
     */
    override val selectedOn: Color = Color(0xFF000000)
    override val highlight: Color = Color(0xFFFFFFFF)
    override val highlightOn: Color = Color(0xFF000000)
    override val textPrimary: Color = Color(0xFFf8f8f8)
    /**
     * The text colors that reference neutral150, neutral400, neutral675 and neutral750 rely on
     * those neutrals being assigned earlier in declaration order. Moving such a line above its
     * target would read the neutral before it is set.
     */
    override val textSecondary: Color = neutral150
    override val textTertiary: Color = neutral400
    override val textInactive: Color = neutral675
    override val textDisabled: Color = neutral750
    override val textOpacityBlackPrimary: Color = Color(0xFF040406)
    /**
     * Only the alpha byte changes across the black opacity set, all on RGB 040406. BF is 191/255,
     * about 75%; 9c is 156, about 61%; 4d is 77, about 30%; 2e is 46, about 18%.
     */
    override val textOpacityBlackSecondary: Color = Color(0xBF040406)
    override val textOpacityBlackTertiary: Color = Color(0x9c040406)
    override val textOpacityBlackInactive: Color = Color(0x4d040406)
    override val textOpacityBlackDisabled: Color = Color(0x2e040406)
    override val textOpacityWhitePrimary: Color = Color(0xFFf8f8f8)
    /**
     * The white set uses alpha c4 (196/255, about 77%) and 96 (150, about 59%), then 4d and 2e as
     * in the black set. The live-inverse and opaque groups repeat these exact literals and must be
     * edited separately to stay matched.
     */
    override val textOpacityWhiteSecondary: Color = Color(0xc4f8f8f8)
    override val textOpacityWhiteTertiary: Color = Color(0x96f8f8f8)
    override val textOpacityWhiteInactive: Color = Color(0x4df8f8f8)
    override val textOpacityWhiteDisabled: Color = Color(0x2ef8f8f8)
    override val textInversePrimary: Color = Color(0xFF040406)
    override val textInverseSecondary: Color = Color(0xFF414142)
    override val textInverseTertiary: Color = Color(0xFF646466)
    override val textInverseInactive: Color = Color(0xFFb4b4b5)
    override val textInverseDisabled: Color = Color(0xFFd0d0d1)
    /**
     * Holds the same literal as textOpacityBlackInactive.
     */
    override val textInverseOpacityInactive: Color = Color(0x4d040406)
    override val textLiveForeground: Color = Color(0xFFff4f00)
    override val textLiveInversePrimary: Color = Color(0xFFf8f8f8)
    override val textLiveInverseSecondary: Color = Color(0xc4f8f8f8)
    override val textLiveInverseTertiary: Color = Color(0x96f8f8f8)
    override val textLiveInverseInactive: Color = Color(0x4df8f8f8)
    override val textLiveInverseDisabled: Color = Color(0x2ef8f8f8)
    override val textOpaquePrimary: Color = Color(0xFFf8f8f8)
    override val textOpaqueSecondary: Color = Color(0xc4f8f8f8)
    override val textOpaqueTertiary: Color = Color(0x96f8f8f8)
    override val textOpaqueInactive: Color = Color(0x4df8f8f8)
    override val textOpaqueDisabled: Color = Color(0x2ef8f8f8)
    /**
     * divider and surfaceDivider share 0xFF38383a as separate literals.
     */
    override val divider: Color = Color(0xFF38383a)
    override val dividerInverse: Color = Color(0xFFd0d0d1)
    /**
     * Surfaces step lighter from 141416 to 202022 to 2a2a2c. The input and icon-control
     * backgrounds below reuse 202022 and 2a2a2c as literals.
     */
    override val surfacePrimary: Color = Color(0xFF141416)
    override val surfaceSecondary: Color = Color(0xFF202022)
    override val surfaceTertiary: Color = Color(0xFF2a2a2c)
    override val surfaceInverse: Color = Color(0xFFf8f8f8)
    override val surfaceInverseInactive: Color = Color(0xFFa6a6a8)
    override val surfaceContrast: Color = Color(0xFFf8f8f8)
    override val surfaceDivider: Color = Color(0xFF38383a)
    /**
     * surfaceLive and buttonOrangeBg read brandLiveOrange and follow any change to it.
     * textLiveForeground holds the same value as a literal and does not follow.
     */
    override val surfaceLive: Color = brandLiveOrange
    override val buttonOrangeBg: Color = brandLiveOrange
    override val buttonOrangeLabel: Color = Color(0xFFf8f8f8)
    /**
     * Alpha 00 makes this fully transparent. The pressed value is black at 0x0D, 13/255, about 5%.
     */
    override val buttonOrangeHover: Color = Color(0x00000000)
    override val buttonOrangePressed: Color = Color(0x0D000000)
    /**
     * The inactive and disabled pairs are identical for the orange, black and gray buttons: 2a2a2c
     * with 59595b when inactive, and 1e1e20 with 414142 when disabled.
     */
    override val buttonOrangeInactiveBg: Color = Color(0xFF2a2a2c)
    override val buttonOrangeInactiveLabel: Color = Color(0xFF59595b)
    override val buttonOrangeDisabledBg: Color = Color(0xFF1e1e20)
    override val buttonOrangeDisabledLabel: Color = Color(0xFF414142)
    /**
     * The background is near-white f8f8f8 and the label is neutral1000, near-black, so this button
     * draws dark text on a light fill.
     */
    override val buttonBlackBg: Color = Color(0xFFf8f8f8)
    override val buttonBlackLabel: Color = neutral1000
    /**
     * Hover and pressed are black at alpha 0x0D (about 5%) and 0x1a (about 10%). The gray button
     * uses white at the same two alphas.
     */
    override val buttonBlackHover: Color = Color(0x0D000000)
    override val buttonBlackPressed: Color = Color(0x1a000000)
    override val buttonBlackInactiveBg: Color = Color(0xFF2a2a2c)
    override val buttonBlackInactiveLabel: Color = Color(0xFF59595b)
    override val buttonBlackDisabledBg: Color = Color(0xFF1e1e20)
    override val buttonBlackDisabledLabel: Color = Color(0xFF414142)
    override val buttonGrayBg: Color = Color(0xFF414142)
    override val buttonGrayLabel: Color = Color(0xFFf8f8f8)
    override val buttonGrayHover: Color = Color(0x0DFFFFFF)
    override val buttonGrayPressed: Color = Color(0x1AFFFFFF)
    override val buttonGrayInactiveBg: Color = Color(0xFF2a2a2c)
    override val buttonGrayInactiveLabel: Color = Color(0xFF59595b)
    override val buttonGrayDisabledBg: Color = Color(0xFF1e1e20)
    override val buttonGrayDisabledLabel: Color = Color(0xFF414142)
    /**
     * The flat background, hover and pressed fills are all fully transparent, so only the label
     * color changes between states.
     */
    override val buttonFlatBg: Color = Color(0x00000000)
    override val buttonFlatLabel: Color = Color(0xFFf8f8f8)
    override val buttonFlatHover: Color = Color(0x00000000)
    override val buttonFlatHoverLabel: Color = Color(0xFFf8f8f8)
    override val buttonFlatPressed: Color = Color(0x00000000)
    override val buttonFlatPressedLabel: Color = Color(0xFFf8f8f8)
    override val buttonFlatPrimaryLabel: Color = Color(0xFFf8f8f8)
    /**
     * The primary label darkens from f8f8f8 to c4c4c5 on hover and 9a9a9c on press. These match
     * neutral150 and neutral400 but are written as literals.
     */
    override val buttonFlatPrimaryHoverLabel: Color = Color(0xFFc4c4c5)
    override val buttonFlatPrimaryPressedLabel: Color = Color(0xFF9a9a9c)
    override val buttonFlatDestructiveLabel: Color = Color(0xFFff625a)
    /**
     * The destructive label starts at the semanticError hue ff625a and darkens to e34f49 on hover
     * and dd4b46 on press.
     */
    override val buttonFlatDestructiveHoverLabel: Color = Color(0xFFe34f49)
    override val buttonFlatDestructivePressedLabel: Color = Color(0xFFdd4b46)
    override val buttonFlatInactiveLabel: Color = Color(0xFF59595b)
    override val buttonFlatDisabledLabel: Color = Color(0xFF414142)
    /**
     * The default border is transparent, and only focus switches to opaque f8f8f8.
     */
    override val inputBorderDefault: Color = Color(0x00000000)
    override val inputBg: Color = Color(0xFF202022)
    override val inputBgHover: Color = Color(0xFF2a2a2c)
    override val inputBorderFocus: Color = Color(0xFFf8f8f8)
    /**
     * inputLabel, inputLabelFloat and inputHelper read neutral400, and inputError reads
     * semanticError, so these follow changes to those properties.
     */
    override val inputLabel: Color = neutral400
    override val inputLabelFloat: Color = neutral400
    override val inputText: Color = Color(0xFFf8f8f8)
    override val inputHelper: Color = neutral400
    override val inputError: Color = semanticError
    override val iconControlBg: Color = Color(0x00000000)
    override val iconControlLabel: Color = Color(0xFFf8f8f8)
    override val iconControlHoverBg: Color = Color(0xFF202022)
    override val iconControlPressedBg: Color = Color(0xFF2a2a2c)
    /**
     * Matches the 414142 disabled label used by the buttons.
     */
    override val iconControlDisabledLabel: Color = Color(0xFF414142)
}
