/*
 * Declares the raw theme tokens: two colour sets that PhotophoTheme chooses between, three font
 * families from bundled resources, and the line-height style that every PhotophoType style uses.
 */
package io.github.calnozo.photopho.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import io.github.calnozo.photopho.R

/**
 * Arguments are positional, so their order must follow the parameter order of PhotophoColors, and
 * DarkColors repeats the same values in positions ten through fifteen.
 */
val LightColors = PhotophoColors(
    Color(0xFFF2EFF8), Color(0xFFFFFFFF), Color(0xFFF2EFF8), Color(0xFF160421), Color(0xFFDDD6EA),
    Color(0xFF160421), Color(0xFF5E5470), Color(0xFF160421), Color(0xFFFFFFFF),
    Color(0xFF8DF421), Color(0xFFFDFE4A), Color(0xFF009CFE), Color(0xFFE63FF7),
    Color(0xFFB04FFE), Color(0xFF160421), Color(0xFFC8261A), Color(0xFFFFFFFF),
)

val DarkColors = PhotophoColors(
    Color(0xFF160421), Color(0xFF221030), Color(0xFF2E1B3C), Color(0xFFF2EFF8), Color(0xFF3D2A4B),
    Color(0xFFF2EFF8), Color(0xFFB9AECB), Color(0xFFF2EFF8), Color(0xFF160421),
    Color(0xFF8DF421), Color(0xFFFDFE4A), Color(0xFF009CFE), Color(0xFFE63FF7),
    Color(0xFFB04FFE), Color(0xFF160421), Color(0xFFFF6B5E), Color(0xFF160421),
)

val displayFamily = FontFamily(Font(R.font.anton_regular))
/**
 * One variable font file is registered three times, each pinned to a weight-axis value equal to
 * its FontWeight, so a style asking for 500, 700 or 800 renders at that true weight.
 */
val sansFamily = FontFamily(
    Font(R.font.plus_jakarta_sans_variable, weight = FontWeight.W500, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.plus_jakarta_sans_variable, weight = FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.plus_jakarta_sans_variable, weight = FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)
val monoFamily = FontFamily(
    Font(R.font.space_mono_regular, weight = FontWeight.Normal),
    Font(R.font.space_mono_bold, weight = FontWeight.Bold),
)

/**
 * Center splits any extra line height evenly above and below the glyphs, and Trim.None keeps that
 * space on the first and last lines as well.
 */
val cssLineHeight = LineHeightStyle(alignment = LineHeightStyle.Alignment.Center, trim = LineHeightStyle.Trim.None)
