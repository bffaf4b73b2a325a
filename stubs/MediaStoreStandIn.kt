// Stands in for Android's MediaStore provider (authority "media") and the system's Trash prompt,
// which Robolectric lacks: its own FakeMediaProvider answers no Trash request. The image files of
// one folder are served as the phone's photos, and a Trash request, once approved by whoever plays
// the system (a test, or the start command asking yes/no), renames the items to ".trashed-" files,
// so they leave the listing as the system's Trash does.
package io.github.calnozo.photopho.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

/** MediaStore's Files, Images and Video tables over the images in one folder, plus its Trash request. */
class MediaStoreStandIn : ContentProvider() {

    private val db = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                "mime_type TEXT, _size INTEGER, media_type INTEGER, date_added INTEGER, date_modified INTEGER, " +
                "datetaken INTEGER, width INTEGER, height INTEGER, duration INTEGER)",
        )
    }

    /** Open Trash requests by the sender of their PendingIntent, each with its items' ids. */
    private val requests = mutableMapOf<IntentSender, List<Long>>()
    private var made = 0

    override fun onCreate() = true

    /** Adds a row for each image file directly in [folder], in name order, with the file's dates and size. */
    @Synchronized
    private fun scan(folder: File) {
        val files = folder.listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith(".") && it.extension.lowercase() in MIMES }
            .sortedBy { it.name }
        for (file in files) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            db.insert("files", null, ContentValues().apply {
                put("_data", file.path)
                put("_display_name", file.name)
                put("mime_type", MIMES[file.extension.lowercase()])
                put("_size", file.length())
                put("media_type", FileColumns.MEDIA_TYPE_IMAGE)
                put("date_added", file.lastModified() / 1000)
                put("date_modified", file.lastModified() / 1000)
                put("datetaken", file.lastModified())
                put("width", bounds.outWidth)
                put("height", bounds.outHeight)
            })
        }
    }

    /**
     * Answers content://media/<volume>/file, .../images/media and .../video/media, with or without
     * an id, honouring the SQL selection, sort order and limit of [queryArgs].
     */
    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle.EMPTY
        val where = mutableListOf<String>()
        val values = mutableListOf<String>()
        typeOf(uri)?.let { where += "media_type = ?"; values += it.toString() }
        idOf(uri)?.let { where += "_id = ?"; values += it.toString() }
        args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)?.let {
            where += "($it)"
            values += args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS).orEmpty()
        }
        return db.query(
            "files", projection, where.joinToString(" AND ").ifEmpty { null }, values.toTypedArray(),
            null, null, args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
            args.getInt(ContentResolver.QUERY_ARG_LIMIT, 0).takeIf { it > 0 }?.toString(),
        )
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
        }, null)

    /** The item's mime type, which loadThumbnail needs to open it as an image. */
    override fun getType(uri: Uri): String? = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = column(uri, "_data") ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** MediaStore.createTrashRequest: a PendingIntent for the system's prompt, under "result". */
    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_trash_request") return super.call(method, arg, extras)
        val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        val ids = (0 until clip.itemCount).map { ContentUris.parseId(clip.getItemAt(it).uri) }
        val intent = PendingIntent.getActivity(
            context, ++made, Intent(TRASH_PROMPT), PendingIntent.FLAG_IMMUTABLE,
        )
        requests[intent.intentSender] = ids
        return Bundle().apply { putParcelable("result", intent) }
    }

    /**
     * The system's Trash prompt, answered for the request behind [sender]: approved, its items move
     * to Trash and leave the listing; refused, nothing changes.
     */
    @Synchronized
    fun answer(sender: IntentSender, approved: Boolean) {
        val ids = requests.remove(sender) ?: throw IllegalStateException("No Trash request is open for that sender.")
        if (!approved) return
        for (id in ids) {
            val path = column(ContentUris.withAppendedId(FILES, id), "_data") ?: continue
            val file = File(path)
            file.renameTo(File(file.parentFile, ".trashed-${file.name}"))
            db.delete("files", "_id = ?", arrayOf(id.toString()))
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    private fun column(uri: Uri, name: String): String? =
        query(uri, arrayOf(name), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** The media type that .../images/... and .../video/... stand for; null for .../file. */
    private fun typeOf(uri: Uri): Int? = when (uri.pathSegments.getOrNull(1)) {
        "file" -> null
        "images" -> FileColumns.MEDIA_TYPE_IMAGE
        "video" -> FileColumns.MEDIA_TYPE_VIDEO
        else -> throw IllegalArgumentException("The stand-in does not serve $uri.")
    }

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    companion object {
        /** The action of the Intent behind each Trash request's PendingIntent. */
        const val TRASH_PROMPT = "io.github.calnozo.photopho.stubs.TRASH_PROMPT"

        private val FILES = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        private val MIMES = mapOf(
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "png" to "image/png",
            "gif" to "image/gif",
            "webp" to "image/webp",
            "heic" to "image/heic",
        )

        /** Registers the stand-in for authority "media", serving the image files directly in [folder]. */
        fun install(folder: File): MediaStoreStandIn =
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).also { it.scan(folder) }
    }
}
