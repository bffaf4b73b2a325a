/*
 * Drives MainActivity's home screen under Robolectric with a Compose rule and a test laptop. It
 * checks that hub state reaches the screen and that taps on the screen reach the hub. Each test
 * launches the activity and then starts the hub through Laptop.start. The @After step stops the
 * hub and drains the main looper.
 */
package io.github.calnozo.photopho

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * The empty rule owns no activity; it works on the one that ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Finds a node by the text of a string resource.
     */
    private fun text(id: Int) = compose.onNodeWithText(app.getString(id))

    /** Launches MainActivity as the launcher does and returns a laptop for its hub. */
    private fun launch(): Laptop {
        ActivityScenario.launch(MainActivity::class.java)
        // waitForIdle lets the screen recompose with the started hub's state before any assertion.
        return Laptop.start().also { compose.waitForIdle() }
    }

    /** Idles the main looper too: Compose's per-JVM dispatcher dies if its posted work is dropped at reset. */
    @After fun stop() {
        Hub.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun showsCodeAndAddress() {
        launch()
        compose.onNodeWithText(Hub.state.code!!.display).assertExists()
        // The check follows the hub: if it found no address, the empty-list line must show
        // instead.
        val address = Hub.state.addresses.firstOrNull()
        if (address == null) text(R.string.address_none).assertExists()
        else compose.onNodeWithText("${address.ip}:${Hub.state.port}").assertExists()
    }

    @Test fun forgetListedLaptop() {
        val laptop = launch()
        assertEquals(200, laptop.pair().status)
        compose.onNodeWithText("Test laptop").assertExists()
        // The column scrolls, so the button is brought into view before the click.
        text(R.string.laptop_forget).performScrollTo().performClick()
        compose.onNodeWithText("Test laptop").assertDoesNotExist()
        // After forget, the token that pair obtained is refused.
        assertEquals(401, laptop.get("/v1/assets").status)
    }

    @Test fun switchAllowsDelete() {
        val laptop = launch()
        assertEquals("off", laptop.get("/v1/info").json["delete"])
        text(R.string.delete_label).performScrollTo().performClick()
        assertEquals("on", laptop.get("/v1/info").json["delete"])
    }

    @Test fun accessNotices() {
        val screen = ActivityScenario.launch(MainActivity::class.java)
        Laptop.start()
        text(R.string.access_allow).assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Passing through CREATED and back to RESUMED resumes the activity again after the grant.
        // The test then expects images-only access to show as partial.
        screen.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        text(R.string.access_partial_title).assertExists()
        text(R.string.access_allow).assertDoesNotExist()
    }
}
