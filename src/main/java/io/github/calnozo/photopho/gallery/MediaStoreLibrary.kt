package io.github.calnozo.photopho.gallery

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.util.Size
import io.github.calnozo.photopho.server.Asset
import io.github.calnozo.photopho.server.Library
import io.github.calnozo.photopho.server.Resource
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.time.Instant

/**
 * The phone's photos and videos from Android's MediaStore.
 *
 * An asset's id is its MediaStore row id, which stays the same for the item's life, and its one
 * resource is the original file under the rid [ORIGINAL]. The listing runs newest added first,
 * ties by id, and a page's cursor holds the last item's date added and id.
 */
class MediaStoreLibrary(private val context: Context) : Library {

    /** One MediaStore row, in the order of [COLUMNS]; dates added and modified are in seconds. */
    private class Row(c: Cursor) {
        val id = c.getLong(0)
        val type = c.getInt(1)
        val name = c.getString(2).orEmpty()
        val mime = c.getString(3) ?: "application/octet-stream"
        val size = c.getLong(4)
        val added = c.getLong(5)
        val modified = c.getLong(6)
        val taken = if (c.isNull(7)) null else c.getLong(7)
        val width = c.getInt(8)
        val height = c.getInt(9)
        val duration = if (c.isNull(10)) null else c.getLong(10)

        val uri: Uri
            get() = ContentUris.withAppendedId(
                if (type == FileColumns.MEDIA_TYPE_VIDEO) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                id,
            )

        fun asset() = Asset(
            id = id.toString(),
            kind = if (type == FileColumns.MEDIA_TYPE_VIDEO) "video" else "photo",
            // Without a date taken, the item counts as created when it was added.
            created = Instant.ofEpochMilli(taken ?: (added * 1000)).toString(),
            modified = Instant.ofEpochSecond(modified).toString(),
            width = width,
            height = height,
            duration = if (type == FileColumns.MEDIA_TYPE_VIDEO) duration?.div(1000.0) else null,
            resources = listOf(Resource(ORIGINAL, name, mime, size)),
        )
    }

    /** The original file, open until [close]; [size] is the file's own, not the row's. */
    private class Original(
        private val fd: ParcelFileDescriptor,
        override val mime: String,
        id: Long,
        modified: Long,
    ) : Library.Opened {
        override val size = fd.statSize
        override val etag = "\"$id-$modified-$size\""

        override fun input(start: Long): InputStream {
            val stream = FileInputStream(fd.fileDescriptor)
            stream.channel.position(start)
            // Closing the reader leaves the descriptor to close().
            return object : FilterInputStream(stream) {
                override fun close() {}
            }
        }

        override fun close() = fd.close()
    }

    override fun page(after: String?, limit: Int): Library.Page {
        var selection = MEDIA
        val args = mutableListOf(IMAGE, VIDEO)
        if (after != null) {
            val (added, id) = CURSOR.matchEntire(after)?.destructured
                ?: throw IllegalArgumentException("That cursor did not come from this library.")
            selection += " AND (${FileColumns.DATE_ADDED} < ? OR (${FileColumns.DATE_ADDED} = ? AND ${FileColumns._ID} < ?))"
            args += listOf(added, added, id)
        }
        // One row more than asked tells whether a next page exists.
        val rows = query(selection, args, limit + 1)
        val next = if (rows.size > limit) rows[limit - 1].let { "${it.added}.${it.id}" } else null
        return Library.Page(rows.take(limit).map { it.asset() }, next)
    }

    override fun thumbnail(id: String, px: Int): ByteArray? {
        val row = row(id) ?: return null
        val bitmap = try {
            context.contentResolver.loadThumbnail(row.uri, Size(px, px), null)
        } catch (_: IOException) {
            return null
        }
        // loadThumbnail samples by whole factors, so it may return more than px on the long side.
        val long = maxOf(bitmap.width, bitmap.height)
        val fitted = if (long <= px) bitmap else Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, bitmap.width * px / long),
            maxOf(1, bitmap.height * px / long),
            true,
        )
        return ByteArrayOutputStream().also { fitted.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    override fun open(id: String, rid: String): Library.Opened? {
        if (rid != ORIGINAL) return null
        val row = row(id) ?: return null
        val fd = try {
            context.contentResolver.openFileDescriptor(row.uri, "r")
        } catch (_: FileNotFoundException) {
            null
        } ?: return null
        return Original(fd, row.mime, row.id, row.modified)
    }

    override fun asset(id: String): Asset? = row(id)?.asset()

    /** The item's content Uri, which the Trash request takes; null when it is not in the library. */
    fun uriOf(id: String): Uri? = row(id)?.uri

    private fun row(id: String): Row? {
        val n = id.toLongOrNull() ?: return null
        return query("$MEDIA AND ${FileColumns._ID} = ?", listOf(IMAGE, VIDEO, n.toString()), 1).firstOrNull()
    }

    private fun query(selection: String, args: List<String>, limit: Int): List<Row> {
        val queryArgs = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args.toTypedArray())
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, ORDER)
            putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
        }
        return context.contentResolver.query(FILES, COLUMNS, queryArgs, null)?.use { c ->
            buildList { while (c.moveToNext()) add(Row(c)) }
        } ?: emptyList()
    }

    companion object {
        /** The rid of an asset's original file. */
        const val ORIGINAL = "original"

        private val FILES = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        private val COLUMNS = arrayOf(
            FileColumns._ID,
            FileColumns.MEDIA_TYPE,
            FileColumns.DISPLAY_NAME,
            FileColumns.MIME_TYPE,
            FileColumns.SIZE,
            FileColumns.DATE_ADDED,
            FileColumns.DATE_MODIFIED,
            FileColumns.DATE_TAKEN,
            FileColumns.WIDTH,
            FileColumns.HEIGHT,
            FileColumns.DURATION,
        )
        private const val MEDIA = "${FileColumns.MEDIA_TYPE} IN (?, ?)"
        private const val ORDER = "${FileColumns.DATE_ADDED} DESC, ${FileColumns._ID} DESC"
        private val IMAGE = FileColumns.MEDIA_TYPE_IMAGE.toString()
        private val VIDEO = FileColumns.MEDIA_TYPE_VIDEO.toString()

        /** A cursor from [page]: the last item's date added, a dot, its id. */
        private val CURSOR = Regex("^([0-9]{1,18})\\.([0-9]{1,18})$")
    }
}
