package io.github.calnozo.photopho.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * PhotoPho geometry tokens. Components read from `PhotophoDimens.*` directly.
 *
 * Spacing — 4dp base grid:
 * ```
 * space1 = 4 · 2 = 8 · 3 = 12 · 4 = 16 · 5 = 20 · 6 = 24 · 8 = 32 · 12 = 48
 * ```
 */
object PhotophoDimens {
    // ---- Spacing scale (4dp base grid) ------------------------------------
    val space1: Dp = 4.dp
    /**
     * The suffix is the multiple of 4dp, so space12 = 12 × 4 = 48dp. New steps should keep this
     * rule.
     */
    val space2: Dp = 8.dp
    val space3: Dp = 12.dp
    val space4: Dp = 16.dp
    val space5: Dp = 20.dp
    val space6: Dp = 24.dp
    val space8: Dp = 32.dp
    val space12: Dp = 48.dp

    // ---- Radius scale -----------------------------------------------------
    val radiusXs: Dp = 6.dp
    val radiusSm: Dp = 10.dp
    val radiusMd: Dp = 16.dp
    val radiusLg: Dp = 28.dp
    val radiusFull: Dp = 9999.dp

    // ---- Stroke weights and hard shadow offsets ---------------------------
    val stroke: Dp = 2.dp
    val strokeBold: Dp = 3.dp
    val shadowHard: Dp = 4.dp
    /**
     * This matches strokeBold at 3dp but is a separate token, so either can change alone.
     */
    val shadowHardSm: Dp = 3.dp
}
