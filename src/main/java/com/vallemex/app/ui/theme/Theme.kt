/*
 * Chooses between two Material 3 colour schemes by ThemeMode. SYSTEM reads the device's dark
 * setting during composition, so the theme follows it when it changes.
 */
package com.vallemex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.vallemex.app.data.ThemeMode

/**
 * Colour roles not set here keep lightColorScheme's defaults. The same holds for the dark scheme
 * below.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1E88E5),
    secondary = Color(0xFF2E7D32),
    background = Color(0xFFFAFAFA),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    secondary = Color(0xFF81C784),
    background = Color(0xFF121212),
)

/** SYSTEM 跟随系统深色设置。 */
@Composable
fun ThemeMode.isDarkTheme(): Boolean = when (this) {
    // isSystemInDarkTheme is composable, which is why this extension must be @Composable too.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/** 应用的 Material 3 主题，按设置里的主题模式切换深浅色。 */
@Composable
fun AiQuestionTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (themeMode.isDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
