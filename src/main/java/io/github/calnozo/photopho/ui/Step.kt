package io.github.calnozo.photopho.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/**
 * Private to this file; title and desc must be string resource IDs.
 */
private class Step(val fill: Color, @StringRes val title: Int, @StringRes val desc: Int)
