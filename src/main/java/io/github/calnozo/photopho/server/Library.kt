package io.github.calnozo.photopho.server

import java.io.Closeable
import java.io.InputStream

/** The phone's photos and videos as the API serves them. */
interface Library {
    /** One page of the listing; [next] is the cursor of the following page, null at the end. */
    class Page(val assets: List<Asset>, val next: String?)

    /** One resource opened for reading. */
    interface Opened : Closeable {
        val size: Long
        val mime: String
        val etag: String
        fun input(start: Long): InputStream
    }

    /** Newest first; throws IllegalArgumentException for a cursor that did not come from here. */
    fun page(after: String?, limit: Int): Page
    fun thumbnail(id: String, px: Int): ByteArray?
    fun open(id: String, rid: String): Opened?
    fun asset(id: String): Asset?
}
