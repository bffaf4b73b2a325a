package io.github.calnozo.photopho.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Static access to the themed color palette, so call sites read naturally:
 *
 * ```
 * Photopho.colors.volt          // composition-time read
 * ```
 */
object Photopho {
    val colors: PhotophoColors
        /**
         * The getter only reads a CompositionLocal, so it works only during composition.
         */
        @Composable @ReadOnlyComposable get() = LocalPhotophoColors.current
}
