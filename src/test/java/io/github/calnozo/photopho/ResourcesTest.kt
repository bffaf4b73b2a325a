/*
 * Checks under Robolectric that strings, format arguments, plurals, fonts, drawables and colours
 * all resolve through the generated R ids.
 */
package io.github.calnozo.photopho

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun readsEachTypeThroughTheIdsOfRJava() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("Photopho", res.getString(R.string.app_name))
        assertEquals("Sending to Ann", res.getString(R.string.notify_sending, "Ann"))
        // A quantity of 2 picks the plural's form for 2, filled with the given count and size
        // strings.
        assertEquals("2 files sent, 3 MB", res.getQuantityString(R.plurals.notify_sent, 2, "2", "3 MB"))
        assertNotNull(res.getFont(R.font.space_mono_bold))
        // Dividing the pixel width by the whole-number density gives the width in dp, expected to
        // be 24.
        assertEquals(24, res.getDrawable(R.drawable.ic_notification, null).intrinsicWidth / res.displayMetrics.density.toInt())
        assertEquals(0xFF160421.toInt(), res.getColor(R.color.ink, null))
    }
}
