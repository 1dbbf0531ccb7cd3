/*
 * Holds the app's palette as top-level Compose Color constants written as 0xAARRGGBB literals,
 * plus a light and a dark Material 3 ColorScheme built from two of them. LanvodexTheme in Theme.kt
 * picks one of the two schemes during composition, while UI code reads the other constants
 * directly. All are immutable vals, and the schemes depend on lanvodex_orange and
 * lanvodex_primary_dark, which are declared above them.
 */
package com.norvibex.lanvodex.ui.compose

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The top byte is alpha, so a leading FF means fully opaque; values with a smaller top byte, such
 * as the overlays below, let content show through.
 */
val lanvodex_android_blue = Color(0xFF33B5E5)
val lanvodex_accent_color = Color(0xFF1E88E5)
val lanvodex_primary_dark = Color(0xFFDD5700)

val black = Color(0xFF000000)
val white = Color(0xFFFFFFFF)

/**
 * Alpha 0xEF is 239/255, about 94% opaque black, so content beneath is barely visible; the next
 * two use 0x66 (40%) and 0x45 (about 27%) for lighter dimming.
 */
val lanvodex_dimmed_overlay = Color(0xEF000000)
val lanvodex_dimmed_overlay2 = Color(0x66000000)
val lanvodex_light_overlay = Color(0x45000000)
/**
 * Alpha 0x44 (68/255, about 27%) over a near-white RGB, so it only lightly tints whatever it
 * covers.
 */
val lanvodex_actionbar_item_pressed_bg = Color(0x44FEF5EF)

val lanvodex_orange = Color(0xFFFF6600)
val lanvodex_favorite_bg = Color(0xFFFEFAEE)

val lanvodex_light_grey = Color(0xFF959FA6)
val lanvodex_light_grey2 = Color(0xFFEBEBEB)
val lanvodex_light_grey3 = Color(0xFF999999)
val lanvodex_light_grey4 = Color(0xFFE5E5E5)
val lanvodex_light_grey5 = Color(0xFFD0D0D0)
val lanvodex_light_grey6 = Color(0xFFE4E4E4)
val lanvodex_medium_grey = Color(0xFF32393E)
val lanvodex_grey = Color(0xFF4B5456)
val lanvodex_dark_grey = Color(0xFF1D2328)
val lanvodex_dark_grey2 = Color(0xFF282E33)
val lanvodex_dark_grey3 = Color(0xFF666666)
val lanvodex_dark_grey4 = Color(0xFF757575)
val lanvodex_dark_grey5 = Color(0xFF454B52)
val lanvodex_dark_grey6 = Color(0xFF60696F)
val lanvodex_dark_grey7 = Color(0xFF333333)
val lanvodex_dark_grey8 = Color(0xFF1F252A)
/**
 * Same RGB as lanvodex_dark_grey3, with alpha 0x88 (136/255), about 53% opaque.
 */
val lanvodex_dark_grey3_overlay = Color(0x88666666)

val lanvodex_light_blue = Color(0xFFCED4DD)
val lanvodex_light_blue2 = Color(0xFFEAF0F4)
val lanvodex_light_blue3 = Color(0xFFB9C8D3)
val lanvodex_light_blue4 = Color(0xFFCAD7DC)
val lanvodex_light_blue5 = Color(0xFF1097DA)
val lanvodex_light_blue6 = Color(0xFFEBF2FF)
val lanvodex_light_blue7 = Color(0xFFDFE8EF)
val lanvodex_medium_blue = Color(0xFF6F7C86)
val lanvodex_medium_blue2 = Color(0xFF8E9FAC)
val lanvodex_medium_blue3 = Color(0xFF8DA3B6)
val lanvodex_medium_blue4 = Color(0xFF1865A9)
val lanvodex_dark_blue = Color(0xFF475057)
val lanvodex_dark_blue2 = Color(0xFF181F2B)
val lanvodex_dark_blue3 = Color(0xFF314052)
val lanvodex_sky_blue = Color(0xFF698398)
val lanvodex_baby_blue = Color(0xFF7EC3CC)
val lanvodex_winter_blue = Color(0xFF6489A7)

val lanvodex_sapphire_blue = Color(0xFF0084FF)
val lanvodex_sapphire_blue2 = Color(0xFF5372F4)
val lanvodex_sapphire_blue3 = Color(0xFF2C80C8)

val lanvodex_green = Color(0xFF47C76B)
val lanvodex_green2 = Color(0xFF43CB6F)
val lanvodex_green3 = Color(0xFF278027)
val lanvodex_green4 = Color(0xFF28AC16)
val lanvodex_green5 = Color(0xFF66CC33)
val lanvodex_dark_green = Color(0xFF1F711F)
val lanvodex_orange2 = Color(0xFFFF7613)
val lanvodex_orange3 = Color(0xFFFD7629)
/**
 * Identical to lanvodex_orange, which both color schemes use as primary; the two are separate
 * vals, so changing one does not change the other.
 */
val lanvodex_orange4 = Color(0xFFFF6600)
val lanvodex_orange5 = Color(0xFFEC5E00)
/**
 * Same RGB as lanvodex_orange3, with alpha 0x80 (128/255), roughly half opaque.
 */
val lanvodex_orange_transparent = Color(0x80FD7629)
val lanvodex_medium_orange = Color(0xFF8A3700)
val lanvodex_dark_orange = Color(0xFF421B03)
val lanvodex_dark_orange2 = Color(0xFFBD551D)
val lanvodex_private_chat_yellow = Color(0xFFFACD12)
val lanvodex_private_chat_grey = Color(0xFF606971)
val lanvodex_light_pink = Color(0xFFFEC8D0)
val lanvodex_medium_pink = Color(0xFFF78797)
val lanvodex_dark_red = Color(0xFF750601)
val lanvodex_red = Color(0xFFA01009)
val lanvodex_brick_red = Color(0xFFE86850)
/**
 * RGB matches milky_white, with alpha 0x85 (133/255, about 52%).
 */
val dimmed_lite_overlay = Color(0x85F7F7F7)

val milky_white = Color(0xFFF7F7F7)
val greyish_white = Color(0xFFDFDFDF)
/**
 * Alpha 0x96 is 150/255, about 59% opaque.
 */
val transparent_gray = Color(0x96787878)

val connectivity_color = Color(0xFF888888)
val lanvodex_mention_color = Color(0xFF32ACDB)
val like_text_color = Color(0xFFA1A1A1)

// Toolbar gradients
val conversation_toolbar_gradient_grey0 = Color(0xFFAFB5BB)
val conversation_toolbar_gradient_grey1 = Color(0xFFDCDFE3)
/**
 * Same value as lanvodex_light_blue2; editing one leaves the other unchanged.
 */
val conversation_tooolbar_fill_grey = Color(0xFFEAF0F4)

/**
 * Kotlin ignores underscores in numeric literals, so 0xB2_FFFFFF equals 0xB2FFFFFF; the underscore
 * only marks off the alpha byte, here 178/255, about 70% white.
 */
val text_color_translucent = Color(0xB2_FFFFFF)
/**
 * Alpha 0xB4 is 180/255, about 71% opaque black.
 */
val material_black_80p = Color(0xB4_000000)

val broadcast_status_bar_color = Color(0xFF_1F69AB)
val login_status_bar_color = Color(0xFF_1B6D1B)
val cdl_playback_bar_color = Color(0xFF_24282B)
val notif_default_led_color = Color(0xFF_FFAA00)

val nqra_send_msg_button_background_enabled = Color(0xFF_68B24E)
val nqra_send_msg_button_background_disabled = Color(0xFF_909090)

val profile_background_grey = Color(0xFF_EBF0F4)
val profile_controls_dark_grey = Color(0xFF_45525B)

// Dark theme colors
val color_primary_dark = Color(0xFF_4B4643)
val statusbar_dark = Color(0xFF_3C3836)
val background_dark = Color(0xFF_2E2B29)
val app_background = Color(0xFF_1D1B1A)
val chatlist_cell_bg_selected_dark = Color(0xFF_232120)
val chatlist_divider_dark = Color(0xFF_383533)

val chatlist_item_primary_text_color_dark = Color(0xFF_B9B9B9)
val chatlist_item_secondary_text_color_dark = Color(0xFF_6C6C6C)
val secondary_text_dark = Color(0xFF_606060)
val chatdetail_ttb_gradient_top_dark = Color(0xFF_282422)

val chatdetail_message_bubble_incoming = Color(0xFF_665E58)
val chatdetail_message_bubble_outgoing = Color(0xFF_191716)
val chatdetail_send_button_background = Color(0xFF_4EB7AD)
val chatdetail_playback_button_background = Color(0xFF_606970)
val chatlist_tooltip_background = Color(0xFF_397AC2)

val bluetooth_ptt_disconnected_light = Color(0xFF_9B9B9B)
val bluetooth_ptt_disconnected_dark = Color(0xFF_696969)
val bluetooth_ptt_connected_dark = Color(0xFF_000999)

val wni_separator_light_bg_color = Color(0xFF_BEBEBE)
val wni_learn_more_button_light_bg_color = Color(0xFF_F2621C)
/**
 * Color.White has the same value as the white val above.
 */
val wni_learn_more_button_text_color = Color.White

// Color schemes
val lightColorScheme: ColorScheme = lightColorScheme(
    primary = lanvodex_orange,
    secondary = lanvodex_primary_dark
)

/**
 * Both schemes set only primary and secondary, to the same two colors, so every other role comes
 * from the Material 3 light or dark defaults, and that is where the schemes differ. Each property
 * shares its name with the builder it calls; the call with parentheses resolves to the androidx
 * function, not the property.
 */
val darkColorScheme: ColorScheme = darkColorScheme(
    primary = lanvodex_orange,
    secondary = lanvodex_primary_dark
)
