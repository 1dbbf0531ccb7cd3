/*
 * Maps design-token names to Compose colors, serving every color through a named read-only
 * property. The constructor copies the caller's map once, and each property then reads that copy
 * by a fixed string key on every access, with no caching. Nothing is checked at construction: a
 * missing key fails only when its property is first read, where getValue throws
 * NoSuchElementException naming the key. Keys with no matching property stay in the copy but
 * cannot be read through this class.
 */
package com.lanvodex.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Lanvodex DS color model.
 *
 * Each color is looked up by its token name in a copy of the given map.
 */
@Immutable
class LanvodexDsColors(values: Map<String, Color>) {

    private val values: Map<String, Color> = values.toMap()

    // ── Primitives ─────────────────────────────────────────────────────────────

    val brandWhite: Color get() = values.getValue("brandWhite")
    /**
     * Every property below is a computed getter, not a stored field: reading brandGrey twice does
     * two hash lookups on the same unchanged copy and returns equal Colors. The key string matches
     * the property name, so renaming a property means renaming its key in the map that callers
     * build, or reads will throw.
     */
    val brandGrey: Color get() = values.getValue("brandGrey")
    val brandCharcoal: Color get() = values.getValue("brandCharcoal")
    val brandBlack: Color get() = values.getValue("brandBlack")
    val brandSoftBlue: Color get() = values.getValue("brandSoftBlue")
    val brandSkyBlue: Color get() = values.getValue("brandSkyBlue")
    val brandElectricBlue: Color get() = values.getValue("brandElectricBlue")
    val brandFluorescentGreen: Color get() = values.getValue("brandFluorescentGreen")
    val brandLiveOrange: Color get() = values.getValue("brandLiveOrange")
    val brandLegacyOrange: Color get() = values.getValue("brandLegacyOrange")
    val brandTerracotta: Color get() = values.getValue("brandTerracotta")

    /**
     * The semantic group follows the same lookup rule. If the supplied map lacks "semanticError",
     * building the object still succeeds. Only reading semanticError throws, so such gaps can
     * surface late, on the first screen that uses the color.
     */
    val semanticError: Color get() = values.getValue("semanticError")
    val semanticSuccess: Color get() = values.getValue("semanticSuccess")
    val semanticWarning: Color get() = values.getValue("semanticWarning")
    val semanticDestructive: Color get() = values.getValue("semanticDestructive")
    val semanticReaction: Color get() = values.getValue("semanticReaction")

    // Neutral scale
    val neutral30: Color get() = values.getValue("neutral30")
    /**
     * The neutral keys carry numeric suffixes that are not evenly spaced. For example, 30, 50 and
     * 100 are present, but 200 and 800 are not. A map may hold "neutral200", but no property reads
     * it.
     */
    val neutral50: Color get() = values.getValue("neutral50")
    val neutral100: Color get() = values.getValue("neutral100")
    val neutral150: Color get() = values.getValue("neutral150")
    val neutral250: Color get() = values.getValue("neutral250")
    val neutral300: Color get() = values.getValue("neutral300")
    val neutral350: Color get() = values.getValue("neutral350")
    val neutral400: Color get() = values.getValue("neutral400")
    val neutral450: Color get() = values.getValue("neutral450")
    val neutral500: Color get() = values.getValue("neutral500")
    val neutral550: Color get() = values.getValue("neutral550")
    val neutral600: Color get() = values.getValue("neutral600")
    val neutral650: Color get() = values.getValue("neutral650")
    val neutral675: Color get() = values.getValue("neutral675")
    val neutral700: Color get() = values.getValue("neutral700")
    val neutral750: Color get() = values.getValue("neutral750")
    val neutral900: Color get() = values.getValue("neutral900")
    val neutral1000: Color get() = values.getValue("neutral1000")

    // States
    val selected: Color get() = values.getValue("selected")
    /**
     * These four state tokens are plain lookups like the rest. Nothing here derives selectedOn
     * from selected or highlightOn from highlight, so each pair must be supplied separately in the
     * map.
     */
    val selectedOn: Color get() = values.getValue("selectedOn")
    val highlight: Color get() = values.getValue("highlight")
    val highlightOn: Color get() = values.getValue("highlightOn")

    // ── Text — General ────────────────────────────────────────────────────────

    val textPrimary: Color get() = values.getValue("textPrimary")
    /**
     * Text tokens are independent entries. No property computes one color from another, so a
     * change to textPrimary in the map does not change textSecondary or any other text token.
     */
    val textSecondary: Color get() = values.getValue("textSecondary")
    val textTertiary: Color get() = values.getValue("textTertiary")
    val textInactive: Color get() = values.getValue("textInactive")
    val textDisabled: Color get() = values.getValue("textDisabled")
    /**
     * The black and white opacity variants are separate keys. This class applies no alpha of its
     * own, and each returns exactly the Color stored under its name.
     */
    val textOpacityBlackPrimary: Color get() = values.getValue("textOpacityBlackPrimary")
    val textOpacityBlackSecondary: Color get() = values.getValue("textOpacityBlackSecondary")
    val textOpacityBlackTertiary: Color get() = values.getValue("textOpacityBlackTertiary")
    val textOpacityBlackInactive: Color get() = values.getValue("textOpacityBlackInactive")
    val textOpacityBlackDisabled: Color get() = values.getValue("textOpacityBlackDisabled")
    val textOpacityWhitePrimary: Color get() = values.getValue("textOpacityWhitePrimary")
    val textOpacityWhiteSecondary: Color get() = values.getValue("textOpacityWhiteSecondary")
    val textOpacityWhiteTertiary: Color get() = values.getValue("textOpacityWhiteTertiary")
    val textOpacityWhiteInactive: Color get() = values.getValue("textOpacityWhiteInactive")
    val textOpacityWhiteDisabled: Color get() = values.getValue("textOpacityWhiteDisabled")
    val textSentTertiary: Color get() = values.getValue("textSentTertiary")

    // ── Text — Inverse ────────────────────────────────────────────────────────

    val textInversePrimary: Color get() = values.getValue("textInversePrimary")
    /**
     * The inverse and live-inverse text tokens use their own keys. Supplying only the general text
     * set leaves every one of these reads throwing until matching entries are added.
     */
    val textInverseSecondary: Color get() = values.getValue("textInverseSecondary")
    val textInverseTertiary: Color get() = values.getValue("textInverseTertiary")
    val textInverseInactive: Color get() = values.getValue("textInverseInactive")
    val textInverseDisabled: Color get() = values.getValue("textInverseDisabled")
    val textInverseOpacityInactive: Color get() = values.getValue("textInverseOpacityInactive")
    val textLiveForeground: Color get() = values.getValue("textLiveForeground")
    val textLiveInversePrimary: Color get() = values.getValue("textLiveInversePrimary")
    val textLiveInverseSecondary: Color get() = values.getValue("textLiveInverseSecondary")
    val textLiveInverseTertiary: Color get() = values.getValue("textLiveInverseTertiary")
    val textLiveInverseInactive: Color get() = values.getValue("textLiveInverseInactive")
    val textLiveInverseDisabled: Color get() = values.getValue("textLiveInverseDisabled")

    // ── Text — Opaque ─────────────────────────────────────────────────────────

    val textOpaquePrimary: Color get() = values.getValue("textOpaquePrimary")
    /**
     * The opaque text group has five keys, one per level that the general text group also has:
     * primary, secondary, tertiary, inactive and disabled.
     */
    val textOpaqueSecondary: Color get() = values.getValue("textOpaqueSecondary")
    val textOpaqueTertiary: Color get() = values.getValue("textOpaqueTertiary")
    val textOpaqueInactive: Color get() = values.getValue("textOpaqueInactive")
    val textOpaqueDisabled: Color get() = values.getValue("textOpaqueDisabled")

    // ── Divider ───────────────────────────────────────────────────────────────

    val divider: Color get() = values.getValue("divider")
    /**
     * The divider pair is kept apart from surfaceDivider further down. The three are distinct
     * keys, so a map must hold each one.
     */
    val dividerInverse: Color get() = values.getValue("dividerInverse")

    // ── Surface ──────────────────────────────────────────────────────────────

    val surfacePrimary: Color get() = values.getValue("surfacePrimary")
    /**
     * The surface group is read the same way. A caller building the map for a second theme must
     * include all ten surface keys, because the class supplies no default when one is absent.
     */
    val surfaceFloating: Color get() = values.getValue("surfaceFloating")
    val surfaceSecondary: Color get() = values.getValue("surfaceSecondary")
    val surfaceTertiary: Color get() = values.getValue("surfaceTertiary")
    val surfaceInverse: Color get() = values.getValue("surfaceInverse")
    val surfaceSent: Color get() = values.getValue("surfaceSent")
    val surfaceInverseInactive: Color get() = values.getValue("surfaceInverseInactive")
    val surfaceContrast: Color get() = values.getValue("surfaceContrast")
    val surfaceDivider: Color get() = values.getValue("surfaceDivider")
    val surfaceLive: Color get() = values.getValue("surfaceLive")

    // ── Button — Orange ──────────────────────────────────────────────────────

    val buttonOrangeBg: Color get() = values.getValue("buttonOrangeBg")
    /**
     * Each button color family follows one key pattern: Bg, Label, Hover, Pressed, then Inactive
     * and Disabled Bg and Label, giving eight keys per family. Adding a family means adding eight
     * entries to the map, plus eight getters here.
     */
    val buttonOrangeLabel: Color get() = values.getValue("buttonOrangeLabel")
    val buttonOrangeHover: Color get() = values.getValue("buttonOrangeHover")
    val buttonOrangePressed: Color get() = values.getValue("buttonOrangePressed")
    val buttonOrangeInactiveBg: Color get() = values.getValue("buttonOrangeInactiveBg")
    val buttonOrangeInactiveLabel: Color get() = values.getValue("buttonOrangeInactiveLabel")
    val buttonOrangeDisabledBg: Color get() = values.getValue("buttonOrangeDisabledBg")
    val buttonOrangeDisabledLabel: Color get() = values.getValue("buttonOrangeDisabledLabel")

    // ── Button — Black ────────────────────────────────────────────────────────

    val buttonBlackBg: Color get() = values.getValue("buttonBlackBg")
    /**
     * The black family uses the same eight-key pattern as the orange one, with "buttonBlack" in
     * place of "buttonOrange".
     */
    val buttonBlackLabel: Color get() = values.getValue("buttonBlackLabel")
    val buttonBlackHover: Color get() = values.getValue("buttonBlackHover")
    val buttonBlackPressed: Color get() = values.getValue("buttonBlackPressed")
    val buttonBlackInactiveBg: Color get() = values.getValue("buttonBlackInactiveBg")
    val buttonBlackInactiveLabel: Color get() = values.getValue("buttonBlackInactiveLabel")
    val buttonBlackDisabledBg: Color get() = values.getValue("buttonBlackDisabledBg")
    val buttonBlackDisabledLabel: Color get() = values.getValue("buttonBlackDisabledLabel")

    // ── Button — Gray ────────────────────────────────────────────────────────

    val buttonGrayBg: Color get() = values.getValue("buttonGrayBg")
    /**
     * The gray family repeats the eight-key pattern with the prefix "buttonGray".
     */
    val buttonGrayLabel: Color get() = values.getValue("buttonGrayLabel")
    val buttonGrayHover: Color get() = values.getValue("buttonGrayHover")
    val buttonGrayPressed: Color get() = values.getValue("buttonGrayPressed")
    val buttonGrayInactiveBg: Color get() = values.getValue("buttonGrayInactiveBg")
    val buttonGrayInactiveLabel: Color get() = values.getValue("buttonGrayInactiveLabel")
    val buttonGrayDisabledBg: Color get() = values.getValue("buttonGrayDisabledBg")
    val buttonGrayDisabledLabel: Color get() = values.getValue("buttonGrayDisabledLabel")

    // ── Button — Flat ────────────────────────────────────────────────────────

    val buttonFlatBg: Color get() = values.getValue("buttonFlatBg")
    /**
     * The flat family breaks the pattern. It has one Bg key but separate label keys for its
     * default, primary and destructive labels, each with hover and pressed forms, and no inactive
     * or disabled Bg keys. That gives fourteen keys in all.
     */
    val buttonFlatLabel: Color get() = values.getValue("buttonFlatLabel")
    val buttonFlatHover: Color get() = values.getValue("buttonFlatHover")
    val buttonFlatHoverLabel: Color get() = values.getValue("buttonFlatHoverLabel")
    val buttonFlatPressed: Color get() = values.getValue("buttonFlatPressed")
    val buttonFlatPressedLabel: Color get() = values.getValue("buttonFlatPressedLabel")
    val buttonFlatPrimaryLabel: Color get() = values.getValue("buttonFlatPrimaryLabel")
    val buttonFlatPrimaryHoverLabel: Color get() = values.getValue("buttonFlatPrimaryHoverLabel")
    val buttonFlatPrimaryPressedLabel: Color get() = values.getValue("buttonFlatPrimaryPressedLabel")
    val buttonFlatDestructiveLabel: Color get() = values.getValue("buttonFlatDestructiveLabel")
    val buttonFlatDestructiveHoverLabel: Color get() = values.getValue("buttonFlatDestructiveHoverLabel")
    val buttonFlatDestructivePressedLabel: Color get() = values.getValue("buttonFlatDestructivePressedLabel")
    val buttonFlatInactiveLabel: Color get() = values.getValue("buttonFlatInactiveLabel")
    val buttonFlatDisabledLabel: Color get() = values.getValue("buttonFlatDisabledLabel")

    // ── Input ─────────────────────────────────────────────────────────────────

    val inputBorderDefault: Color get() = values.getValue("inputBorderDefault")
    /**
     * The input tokens cover border, background, clear control, label, text, helper and error.
     * Their order here does not matter for lookup, because each read goes straight to its key.
     */
    val inputBg: Color get() = values.getValue("inputBg")
    val inputClearBg: Color get() = values.getValue("inputClearBg")
    val inputClearLabel: Color get() = values.getValue("inputClearLabel")
    val inputBgHover: Color get() = values.getValue("inputBgHover")
    val inputBorderFocus: Color get() = values.getValue("inputBorderFocus")
    val inputLabel: Color get() = values.getValue("inputLabel")
    val inputLabelFloat: Color get() = values.getValue("inputLabelFloat")
    val inputText: Color get() = values.getValue("inputText")
    val inputHelper: Color get() = values.getValue("inputHelper")
    val inputError: Color get() = values.getValue("inputError")

    // ── Gray Icon Controls ────────────────────────────────────────────────────

    val iconControlBg: Color get() = values.getValue("iconControlBg")
    /**
     * The icon control tokens have no inactive entries and no disabled background entry. Only the
     * disabled label is keyed.
     */
    val iconControlLabel: Color get() = values.getValue("iconControlLabel")
    val iconControlHoverBg: Color get() = values.getValue("iconControlHoverBg")
    val iconControlPressedBg: Color get() = values.getValue("iconControlPressedBg")
    val iconControlDisabledLabel: Color get() = values.getValue("iconControlDisabledLabel")

    // ── Toast ─────────────────────────────────────────────────────────────────

    val toastBackground: Color get() = values.getValue("toastBackground")
    /**
     * The toast pair and surfaceHighlight below are the last lookups. Like every property above,
     * they throw on first read if the map passed to the constructor lacks their key.
     */
    val toastForeground: Color get() = values.getValue("toastForeground")

    // ── Surface Highlight ─────────────────────────────────────────────────────

    val surfaceHighlight: Color get() = values.getValue("surfaceHighlight")
}
