/*
 * Checks Http.rangeStart: no header gives null, an open "bytes=N-" range gives N (even 0 for an
 * empty file), and every other form here throws HttpException with status 416.
 */
package io.github.calnozo.photopho.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HttpTest {
    @Test fun rangeStartServesOnlyAnOpenRangeInsideTheFile() {
        assertEquals(listOf(null, 999L, 0L), listOf(Http.rangeStart(null, 1000), Http.rangeStart("bytes=999-", 1000), Http.rangeStart("bytes=0-", 0)))
        for (bad in listOf("bytes=1000-", "bytes=0-99", "bytes=-5", "items=1-", "bytes=x-"))
            assertEquals(416, assertThrows(HttpException::class.java) { Http.rangeStart(bad, 1000) }.status)
    }
}
