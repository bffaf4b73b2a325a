package io.github.calnozo.photopho.ui.theme

import androidx.compose.ui.graphics.Color

/** PhotoPho color roles. */
data class PhotophoColors(
    // surfaces & lines
    val canvas: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val line: Color,
    val lineSoft: Color,
    // text roles
    val ink: Color,
    val inkMuted: Color,
    // inverse
    val inverse: Color,
    val onInverse: Color,
    // accents
    val volt: Color,
    val sun: Color,
    val sky: Color,
    val magenta: Color,
    val grape: Color,
    val onAccent: Color,
    // danger
    val danger: Color,
    val onDanger: Color,
)
