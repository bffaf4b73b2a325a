package io.github.calnozo.photopho.ui.components

/** The three notice tones. */
enum class NoticeTone { Info, Success, Danger }
