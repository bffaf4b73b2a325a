package io.github.calnozo.photopho.server

/** One file of an asset: the original. */
data class Resource(val rid: String, val name: String, val mime: String, val size: Long)
