/*
 * Formats counts and byte sizes as US-locale display strings; byte sizes are divided by 1000 up to
 * TB before fraction digits are chosen.
 */
package io.github.calnozo.photopho.ui

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/** Presentation-only number formatting. */
object Format {
    private val ENGLISH: Locale = Locale.US
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /** `45308` → `"45,308"`. */
    fun count(n: Long): String = NumberFormat.getIntegerInstance(ENGLISH).format(n)

    /** `62610183` → `"62.6 MB"` (decimal units; one fraction digit below 100 of a unit above bytes). */
    fun bytes(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        // Stops at TB, so larger sizes stay in TB, and negative input stays in B; 62610183 divides
        // twice to 62.61 MB.
        while (value >= 1000.0 && unit < UNITS.lastIndex) {
            value /= 1000.0
            unit++
        }
        val formatter = NumberFormat.getNumberInstance(ENGLISH).apply {
            // Plain bytes and values of 100 or more show no fraction, so 62.61 rounds half-up to
            // 62.6.
            maximumFractionDigits = if (unit == 0 || value >= 100) 0 else 1
            roundingMode = RoundingMode.HALF_UP
        }
        return "${formatter.format(value)} ${UNITS[unit]}"
    }
}
