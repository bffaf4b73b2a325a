/*
 * Checks that Json parses and writes every value kind and rejects malformed input with
 * ParseException.
 */
package io.github.calnozo.photopho.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test fun roundTripsEveryKind() {
        val text = """{"s":"q\"\\/\n\u0001é","n":[0,-2.5,1.0E20,null,true,false],"o":{"a":[]}}"""
        // The input escapes each slash and adds outer whitespace. Writing the parsed value must
        // give back the unescaped text, so \/ parses to / and the writer leaves / as it is.
        val value = Json.parse(" " + text.replace("/", "\\/") + "\n") as Map<*, *>
        assertEquals(listOf(0.0, -2.5, 1e20, null, true, false), value["n"])
        assertEquals(text, Json.write(value))
        // A Long and an Int are written as integers, and 2.0 is written as 2.
        assertEquals("{\"size\":5000000000,\"w\":640,\"d\":2}", Json.write(linkedMapOf("size" to 5_000_000_000L, "w" to 640, "d" to 2.0)))
    }

    @Test fun rejectsWhatIsNotJson() {
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "{a:1}", "01", "1.", "-", "tru", "\"\\x\"", "\"\n\"", "[1] 2"))
            assertThrows(bad, Json.ParseException::class.java) { Json.parse(bad) }
    }
}
