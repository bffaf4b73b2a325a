/*
 * Robolectric tests of TransferService and the delete path over one 8×8 JPEG that
 * MediaStoreStandIn serves. They check the sending notification's totals, that timeout stops the
 * hub but destroy does not, and that a delete is held until MainActivity's Trash prompt is
 * answered. Each test ends with Hub.stop.
 */
package io.github.calnozo.photopho.service

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.calnozo.photopho.Hub
import io.github.calnozo.photopho.Laptop
import io.github.calnozo.photopho.MainActivity
import io.github.calnozo.photopho.R
import io.github.calnozo.photopho.core.Json
import io.github.calnozo.photopho.stubs.MediaStoreStandIn
import io.github.calnozo.photopho.ui.Format
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Looks up the shadow again on each read, so it reflects the notifications at that moment.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var store: MediaStoreStandIn

    @Before
    fun photo() {
        val folder = File(app.filesDir, "photos").apply { mkdirs() }
        File(folder, "a.jpg").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        store = MediaStoreStandIn.install(folder)
    }

    @After
    fun stop() = Hub.stop()

    /** Pairs [laptop] under [name]; gives the one photo's id and the path of its original. */
    @Suppress("UNCHECKED_CAST")
    private fun original(laptop: Laptop, name: String = "Test laptop"): Pair<String, String> {
        laptop.pair(name = name)
        // Takes the first asset and its first resource; that resource's rid forms the path
        // /v1/assets/<id>/res/<rid>.
        val asset = (laptop.get("/v1/assets").json["assets"] as List<Map<String, Any?>>)[0]
        val rid = (asset["resources"] as List<Map<String, Any?>>)[0]["rid"]
        return asset["id"] as String to "/v1/assets/${asset["id"]}/res/$rid"
    }

    /** The text of notification 1 while its title is [title]. */
    private fun notification(title: String) =
        shown.getNotification(1)?.extras?.takeIf { it.getCharSequence(Notification.EXTRA_TITLE).toString() == title }
            ?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun tickShowsLaptopAndSentFile() {
        Robolectric.buildService(TransferService::class.java).create().startCommand(0, 1)
        val laptop = Laptop.start(app)
        // Hub's totals live for the whole process: a new laptop name makes the tick post them, then
        // the download must add one file and its bytes.
        val (_, path) = original(laptop, "Service laptop")
        val title = app.getString(R.string.notify_sending, "Service laptop")
        Laptop.await { notification(title) != null }
        // Totals are read after the title appears and before the download. Example: with 2 files
        // and 500 bytes before, a 700-byte original must give the plural text for 3 files and 1200
        // bytes.
        val (files, bytes) = Hub.state.sentFiles to Hub.state.sentBytes
        val size = laptop.get(path).body.size.toLong()
        val text = app.resources.getQuantityString(
            R.plurals.notify_sent, (files + 1).toInt(), Format.count(files + 1), Format.bytes(bytes + size),
        )
        Laptop.await { notification(title) == text }
    }

    @Test
    fun timeoutStopsHubButDestroyDoesNot() {
        val service = Robolectric.buildService(TransferService::class.java).create().startCommand(0, 1)
        // The service must be in the foreground under notification id 1.
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        Laptop.await { Hub.state.running }
        // Destroying the service leaves the hub running; only onTimeout on a new instance stops it
        // and makes that service stop itself.
        service.destroy()
        assertTrue(Hub.state.running)
        val again = Robolectric.buildService(TransferService::class.java).create().get()
        again.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertFalse(Hub.state.running)
        assertTrue(shadowOf(again).isStoppedBySelf)
    }

    @Test
    fun deleteWaitsForTrashPromptOnMainActivity() {
        Hub.setAllowDelete(app, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val laptop = Laptop.start(app)
        val (id, path) = original(laptop)
        // The delete names the original by its id, its rid and the sha256 the hub reports.
        val sha = laptop.get("$path/sha256").json["sha256"]
        val body = Json.write(mapOf("items" to listOf(mapOf("id" to id, "rid" to path.substringAfterLast('/'), "sha256" to sha))))
        // Refusal comes first because approval trashes the photo; a refusal must answer 409 and an
        // approval 200.
        for ((approved, status) in listOf(false to 409, true to 200)) {
            val before = shadowOf(activity).lastIntentSenderRequest
            // The request runs on another thread because the hub holds its reply until the prompt
            // is answered.
            val reply = CompletableFuture.supplyAsync { laptop.call("POST", "/v1/delete", body) }
            Laptop.await {
                // Runs main-thread work so MainActivity can launch the prompt, repeating until a
                // new IntentSender request replaces the earlier one.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                shadowOf(activity).lastIntentSenderRequest !== before
            }
            // While the prompt is waiting, a notification on the delete channel is shown.
            assertTrue(shown.allNotifications.any { it.channelId == Notifications.CHANNEL_DELETE })
            val prompt = shadowOf(activity).lastIntentSenderRequest
            store.answer(prompt.intentSender, approved)
            @Suppress("DEPRECATION")
            shadowOf(activity).callOnActivityResult(prompt.requestCode, if (approved) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            assertEquals(status, reply.get().status)
            // Once the prompt is answered, TrashBroker holds no request and the delete
            // notification is gone.
            assertNull(TrashBroker.pending)
            assertTrue(shown.allNotifications.none { it.channelId == Notifications.CHANNEL_DELETE })
        }
    }
}
