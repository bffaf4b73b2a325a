/*
 * Supplies the light or dark colour set to everything inside content, chosen by the dark flag,
 * which defaults to the system setting.
 */
package io.github.calnozo.photopho.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reads made outside any PhotophoTheme get LightColors, and because the local is static, a changed
 * value recomposes the whole provided subtree.
 */
val LocalPhotophoColors = staticCompositionLocalOf { LightColors }

@Composable
fun PhotophoTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalPhotophoColors provides if (dark) DarkColors else LightColors,
        content = content,
    )
}
