package com.lanvodex.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle

/**
 * Lanvodex DS type scale, as DefaultLanvodexDsType builds it. The screens read it by role and
 * size (display/headline/title/body/label with L, M, S): L is the Md step of the scale, M the Sm
 * step and S the Xs step; the titles are the three smallest headings and Strong is the semibold
 * body.
 */
@Immutable
data class LanvodexDsType(
  val displayLarge: TextStyle,
  val displayMedium: TextStyle,
  val displaySmall: TextStyle,
  val headingLarge: TextStyle,
  val headingMedium: TextStyle,
  val headingSmall: TextStyle,
  val headingXs: TextStyle,
  val headingXxs: TextStyle,
  val headingXxxs: TextStyle,
  val labelMdSemibold: TextStyle,
  val labelSmSemibold: TextStyle,
  val labelXsSemibold: TextStyle,
  val bodyMdRegular: TextStyle,
  val bodySmRegular: TextStyle,
  val bodyXsRegular: TextStyle,
  val bodyMdSemibold: TextStyle,
  val bodySmSemibold: TextStyle,
  val bodyXsSemibold: TextStyle,
  val code: TextStyle,
) {
  val displayM: TextStyle get() = displayMedium
  val headlineS: TextStyle get() = headingSmall
  val titleL: TextStyle get() = headingXs
  val titleM: TextStyle get() = headingXxs
  val titleS: TextStyle get() = headingXxxs
  val bodyL: TextStyle get() = bodyMdRegular
  val bodyM: TextStyle get() = bodySmRegular
  val bodyS: TextStyle get() = bodyXsRegular
  val bodyMStrong: TextStyle get() = bodySmSemibold
  val bodySStrong: TextStyle get() = bodyXsSemibold
  val labelL: TextStyle get() = labelMdSemibold
  val labelM: TextStyle get() = labelSmSemibold
  val overline: TextStyle get() = labelXsSemibold
}
