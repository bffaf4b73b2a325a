// Stands in for the phone and its user: the host's start command. Robolectric plays Android; this
// launches the app as the launcher would, with MediaStoreStandIn holding the photos of a folder,
// prints the HTTPS port and each pairing code, draws the screen to a PNG and answers the Trash prompt
// with the yes or no lines read on standard input.
package io.github.calnozo.photopho.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import io.github.calnozo.photopho.Hub
import io.github.calnozo.photopho.MainActivity
import io.github.calnozo.photopho.service.TransferService
import io.github.calnozo.photopho.service.TrashBroker
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** Starts the app and runs until stopped. Arguments: the folder of images, the PNG file. */
fun main(args: Array<String>) {
    // System properties, since Robolectric loads [Start] in its own class loader.
    System.setProperty(PHOTOS, File(args[0]).absolutePath)
    System.setProperty(SCREEN, File(args[1]).absolutePath)
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Robolectric leaves a non-daemon thread behind.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val PHOTOS = "photopho.photos"
private const val SCREEN = "photopho.screen"

/** The run, as one Robolectric test that never ends by itself; tall enough to show the whole screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp-xhdpi")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = MediaStoreStandIn.install(File(System.getProperty(PHOTOS)))
        // The user allowed access to photos and videos, and turned Allow delete on, so a laptop's
        // delete reaches the Trash prompt that the yes and no lines answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Hub.setAllowDelete(app, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Android creates the service that MainActivity started.
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(TransferService::class.java, it).create().startCommand(0, 1)
        }
        while (!Hub.state.running && !Hub.state.failed) Thread.sleep(20)
        println(if (Hub.state.failed) "The start failed." else "HTTPS port ${Hub.state.port}")

        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put) }
        var code: String? = null
        var shown: TrashBroker.Request? = null
        var line: String? = ""
        while (true) {
            // Runs the main thread's work: recomposition, and MainActivity showing a Trash prompt.
            compose.waitForIdle()
            val pending = TrashBroker.pending
            if (pending != null && pending !== shown) println("A Trash prompt is shown: answer yes or no.")
            shown = pending
            val answer = line?.trim()?.lowercase()
            if (answer == "yes" || answer == "no") {
                if (pending == null) println("No Trash prompt is shown.")
                else answer(activity, store, answer == "yes")
            }
            Hub.state.code?.display?.takeIf { it != code }?.let {
                code = it
                println("Pairing code $it")
            }
            if (line != null) {
                compose.waitForIdle()
                draw(activity)
            }
            line = lines.poll(200, TimeUnit.MILLISECONDS)
        }
    }

    /** The user's answer to the shown Trash prompt: the system trashes on yes, then the activity gets the result. */
    private fun answer(activity: Activity, store: MediaStoreStandIn, approved: Boolean) {
        val prompt = shadowOf(activity).lastIntentSenderRequest
        store.answer(prompt.intentSender, approved)
        shadowOf(activity).callOnActivityResult(
            prompt.requestCode,
            if (approved) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            null,
        )
    }

    private fun draw(activity: Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty(SCREEN)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
