/*
 * Holds the app's text styles as one immutable object, each built from a font family in Tokens.kt
 * plus the shared cssLineHeight. Display styles use the single-face display family at weight 400.
 * Text styles use the sans family at 500, 700 or 800, and code styles use the mono family at 400
 * or 700, so each requested weight matches a face that its family registers.
 */
package io.github.calnozo.photopho.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object PhotophoType {
    /**
     * Line height is set below the font size here (52 over 56sp), as it is for numeral (60 over
     * 64sp), so display lines pack tighter than the glyph size, and cssLineHeight centers the line
     * box on the text.
     */
    val displayXl = TextStyle(fontFamily = displayFamily, fontWeight = FontWeight(400), fontSize = 56.sp, lineHeight = 52.sp, lineHeightStyle = cssLineHeight)
    val displayLg = TextStyle(fontFamily = displayFamily, fontWeight = FontWeight(400), fontSize = 40.sp, lineHeight = 40.sp, lineHeightStyle = cssLineHeight)
    val displayMd = TextStyle(fontFamily = displayFamily, fontWeight = FontWeight(400), fontSize = 28.sp, lineHeight = 30.sp, lineHeightStyle = cssLineHeight)
    val displaySm = TextStyle(fontFamily = displayFamily, fontWeight = FontWeight(400), fontSize = 20.sp, lineHeight = 22.sp, lineHeightStyle = cssLineHeight)
    val numeral = TextStyle(fontFamily = displayFamily, fontWeight = FontWeight(400), fontSize = 64.sp, lineHeight = 60.sp, lineHeightStyle = cssLineHeight)
    /**
     * Letter spacing in em scales with font size, so 0.02em at 14sp adds about 0.28sp between
     * characters.
     */
    val chip = TextStyle(fontFamily = displayFamily, fontWeight = FontWeight(400), fontSize = 14.sp, letterSpacing = 0.02.em, lineHeight = 16.sp, lineHeightStyle = cssLineHeight)

    val title = TextStyle(fontFamily = sansFamily, fontWeight = FontWeight(700), fontSize = 17.sp, lineHeight = 24.sp, lineHeightStyle = cssLineHeight)
    val body = TextStyle(fontFamily = sansFamily, fontWeight = FontWeight(500), fontSize = 15.sp, lineHeight = 22.sp, lineHeightStyle = cssLineHeight)
    val bodySm = TextStyle(fontFamily = sansFamily, fontWeight = FontWeight(500), fontSize = 13.sp, lineHeight = 18.sp, lineHeightStyle = cssLineHeight)
    val button = TextStyle(fontFamily = sansFamily, fontWeight = FontWeight(700), fontSize = 15.sp, lineHeight = 20.sp, lineHeightStyle = cssLineHeight)
    /**
     * 0.06em at 12sp gives about 0.72sp of tracking.
     */
    val label = TextStyle(fontFamily = sansFamily, fontWeight = FontWeight(800), fontSize = 12.sp, letterSpacing = 0.06.em, lineHeight = 16.sp, lineHeightStyle = cssLineHeight)

    val mono = TextStyle(fontFamily = monoFamily, fontWeight = FontWeight(400), fontSize = 13.sp, lineHeight = 18.sp, lineHeightStyle = cssLineHeight)
    val monoStrong = TextStyle(fontFamily = monoFamily, fontWeight = FontWeight(700), fontSize = 13.sp, lineHeight = 18.sp, lineHeightStyle = cssLineHeight)
}
