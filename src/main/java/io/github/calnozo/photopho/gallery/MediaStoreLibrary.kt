package io.github.calnozo.photopho.gallery

import android.content.Context
import android.net.Uri
import io.github.calnozo.photopho.server.Asset
import io.github.calnozo.photopho.server.Library

class MediaStoreLibrary(private val context: Context) : Library {
    override fun page(after: String?, limit: Int): Library.Page = TODO()
    override fun thumbnail(id: String, px: Int): ByteArray? = TODO()
    override fun open(id: String, rid: String): Library.Opened? = TODO()
    override fun asset(id: String): Asset? = TODO()
    fun uriOf(id: String): Uri? = TODO()
}
