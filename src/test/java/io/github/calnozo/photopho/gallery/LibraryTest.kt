/*
 * Tests the asset routes end to end over HTTPS. setUp writes two JPEGs to a temporary folder,
 * installs media over that folder, starts the hub and pairs a laptop, so every request carries a
 * valid token. Listing, thumbnails, ranged downloads, hashes and deletes are then checked through
 * the laptop. The delete tests answer the Trash prompt from the test thread, as the user and the
 * screen would.
 */
package io.github.calnozo.photopho.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import io.github.calnozo.photopho.Hub
import io.github.calnozo.photopho.Laptop
import io.github.calnozo.photopho.core.Json
import io.github.calnozo.photopho.pairing.Pairing
import io.github.calnozo.photopho.service.TrashBroker
import io.github.calnozo.photopho.stubs.MediaStoreStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * NATIVE graphics mode lets Bitmap set, compress and decode real pixels in these tests.
 */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var files: List<File>
    private lateinit var media: MediaStoreStandIn
    private lateinit var laptop: Laptop

    @Before
    fun setUp() {
        val dir = tmp.newFolder()
        // Two files: p0.jpg at 640×480 and p1.jpg at 300×500.
        files = listOf(640 to 480, 300 to 500).mapIndexed { i, (w, h) ->
            File(dir, "p$i.jpg").apply {
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                // Sets one pixel per column; x % h keeps the row inside the image's height.
                for (x in 0 until w) bitmap.setPixel(x, x % h, -1 - x * 997)
                outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // p1 is modified 3 600 000 ms, one hour, after p0, which makes p1 the newer file.
                setLastModified(1_700_000_000_000L + i * 3_600_000L)
            }
        }
        media = MediaStoreStandIn.install(dir)
        laptop = Laptop.start()
        // The token from this pair is kept on the laptop, so every call in the tests below is
        // authorised.
        laptop.pair()
    }

    @After
    fun tearDown() = Hub.stop()

    /**
     * Walks the listing one asset per page. Each page's next cursor is passed as after until none
     * is returned, so the paging itself is exercised.
     */
    private fun list(): List<Map<String, Any?>> {
        val all = mutableListOf<Map<String, Any?>>()
        var next: String? = null
        do {
            val page = laptop.get("/v1/assets?limit=1" + (next?.let { "&after=$it" } ?: "")).json
            all += page["assets"] as List<Map<String, Any?>>
            next = page["next"] as String?
        } while (next != null)
        return all
    }

    /**
     * An asset's first resource, from which name, size and rid are read.
     */
    private val Map<String, Any?>.res get() = (this["resources"] as List<Map<String, Any?>>)[0]

    /** The listed asset of [file] and the path of its original. */
    private fun find(file: File): Pair<Map<String, Any?>, String> {
        val asset = list().single { it.res["name"] == file.name }
        return asset to "/v1/assets/${asset["id"]}/res/${asset.res["rid"]}"
    }

    @Test
    fun listsEveryPhotoPageByPage() {
        val assets = list()
        // Newest first, so p1 is listed before p0.
        assertEquals(files.map { it.name }.reversed(), assets.map { it.res["name"] })
        val a = assets[1]
        // assets[1] is p0. JSON numbers come back as Double, created is derived from the file's
        // modified time, and a photo has a null duration.
        assertEquals(listOf("photo", "2023-11-14T22:13:20Z", 640.0, 480.0, null), listOf(a["kind"], a["created"], a["width"], a["height"], a["duration"]))
        assertEquals(files[0].length().toDouble(), a.res["size"])
        // A cursor the server cannot read gives 400.
        assertEquals(400, laptop.get("/v1/assets?after=nope").status)
    }

    @Test
    fun thumbnailIsAJpegWithinPx() {
        val (asset, _) = find(files[0])
        val reply = laptop.get("/v1/assets/${asset["id"]}/thumb?px=64")
        assertEquals("image/jpeg", reply.headers["content-type"])
        val bitmap = BitmapFactory.decodeByteArray(reply.body, 0, reply.body.size)
        // The longer side is scaled to px, so p0's 640×480 becomes 64×48.
        assertEquals(64, maxOf(bitmap.width, bitmap.height))
        assertEquals(404, laptop.get("/v1/assets/999/thumb").status)
    }

    @Test
    fun downloadsWholeOrFromAnOffset() {
        val bytes = files[1].readBytes()
        val (_, path) = find(files[1])
        assertArrayEquals(bytes, laptop.get(path).body)
        val tail = laptop.get(path, mapOf("Range" to "bytes=100-"))
        assertEquals(206, tail.status)
        // For a file of N bytes, a range from 100 gives 206 with "bytes 100-(N-1)/N" and the last
        // N-100 bytes.
        assertEquals("bytes 100-${bytes.size - 1}/${bytes.size}", tail.headers["content-range"])
        assertArrayEquals(bytes.copyOfRange(100, bytes.size), tail.body)
        // A start equal to the size lies past the end, so the reply is 416.
        assertEquals(416, laptop.get(path, mapOf("Range" to "bytes=${bytes.size}-")).status)
        assertEquals(404, laptop.get("/v1/assets/999/res/original").status)
    }

    @Test
    fun hashesTheFile() {
        val (_, path) = find(files[0])
        assertEquals(Pairing.sha256Hex(files[0].readBytes()), laptop.get("$path/sha256").json["sha256"])
        assertEquals(404, laptop.get("/v1/assets/999/res/original/sha256").status)
    }

    /** Posts a delete of [file] with [sha256]; [approve], when given, answers the Trash prompt as the user and the screen would. */
    private fun delete(file: File, sha256: String, approve: Boolean?): Laptop.Reply {
        val (asset, _) = find(file)
        val item = mapOf("id" to asset["id"], "rid" to asset.res["rid"], "sha256" to sha256)
        // The POST runs on its own thread because the server blocks in TrashBroker.ask until the
        // prompt is answered, and only this thread can answer it.
        val reply = Executors.newSingleThreadExecutor().submit<Laptop.Reply> {
            laptop.call("POST", "/v1/delete", Json.write(mapOf("items" to listOf(item))))
        }
        // With approve null no prompt is expected, as when the switch is off or the hash does not
        // match.
        if (approve != null) {
            Laptop.await { TrashBroker.pending != null }
            val prompt = TrashBroker.pending!!
            // media is told the user's choice for this sender before the request is answered,
            // which is what releases the server thread.
            media.answer(prompt.sender, approve)
            prompt.answer(approve)
        }
        // Fails the test if the server has not replied within 20 s.
        return reply.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun deleteTrashesAMatchingPhotoOnApproval() {
        // Delete starts switched off, so it is turned on before asking.
        Hub.setAllowDelete(context, true)
        val id = find(files[0]).first["id"]
        val reply = delete(files[0], Pairing.sha256Hex(files[0].readBytes()), true)
        assertEquals(listOf(id), reply.json["deleted"])
        // Only p1 is listed afterwards.
        assertEquals(listOf(files[1].name), list().map { it.res["name"] })
    }

    @Test
    fun deleteKeepsMismatchesAndHonoursRefusalAndTheSwitch() {
        val sha = Pairing.sha256Hex(files[0].readBytes())
        // With the switch off the reply carries delete_off, and no prompt is raised.
        assertEquals("delete_off", delete(files[0], sha, null).json["error"])
        Hub.setAllowDelete(context, true)
        val kept = delete(files[0], "0".repeat(64), null).json
        // A mismatched item is reported under kept, with its id and the reason hash_mismatch.
        assertEquals(listOf(mapOf("id" to find(files[0]).first["id"], "reason" to "hash_mismatch")), kept["kept"])
        val refused = delete(files[0], sha, false)
        // Refusing the prompt gives 409 with the error cancelled, and both photos stay listed.
        assertEquals(409, refused.status)
        assertEquals("cancelled", refused.json["error"])
        assertEquals(2, list().size)
    }
}
