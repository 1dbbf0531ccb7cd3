/*
 * Wraps content in MaterialTheme with the dark or light scheme from Colors.kt, as chosen by
 * lanvodexIsDarkTheme.
 */
package com.norvibex.lanvodex.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.norvibex.lanvodex.Settings.ThemeUtils

@Composable
fun LanvodexTheme(
    content: @Composable () -> Unit
) {
    val isDarkTheme = lanvodexIsDarkTheme()
    val colorScheme = if (isDarkTheme) darkColorScheme else lightColorScheme
    MaterialTheme(colorScheme = colorScheme, content = content)
}

@Composable
fun lanvodexIsDarkTheme(): Boolean =
    try {
        // If this call throws any Exception, the system dark-mode setting decides instead.
        ThemeUtils.isDarkThemeSelected()
    } catch (e: Exception) {
        isSystemInDarkTheme()
    }
