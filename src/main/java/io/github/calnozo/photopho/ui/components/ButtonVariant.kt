package io.github.calnozo.photopho.ui.components

/** The three button roles. */
enum class ButtonVariant { Primary, Secondary, Danger }
