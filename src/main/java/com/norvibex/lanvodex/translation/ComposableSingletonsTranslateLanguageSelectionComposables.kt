package com.norvibex.lanvodex.translation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the composable lambda for the language search field placeholder.
 */
internal object ComposableSingletonsTranslateLanguageSelectionComposables {
  /**
   * Created once as an object property, so every caller shares one lambda instance.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "Search languages..."
    )
  }
}
