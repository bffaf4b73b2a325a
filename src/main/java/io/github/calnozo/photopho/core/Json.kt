package io.github.calnozo.photopho.core

/**
 * The JSON the API and the laptop registry speak: objects become Maps (keys in written order),
 * arrays Lists, every number a Double, plus strings, booleans and null.
 */
object Json {
    class ParseException(message: String) : Exception(message)

    /** Parses one JSON value filling all of [text] (whitespace aside); anything else is a [ParseException]. */
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.space()
        if (reader.pos < text.length) throw reader.fail("trailing characters")
        return value
    }

    /**
     * Writes maps (keys as strings), lists, strings, numbers, booleans and null. Whole numbers,
     * Doubles included, are written without a fraction; NaN and infinities, which JSON lacks, as null.
     */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> string(value, out)
            is Boolean -> out.append(value)
            is Double -> double(value, out)
            is Float -> double(value.toDouble(), out)
            is Number -> out.append(value.toLong())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, v) in value) {
                    if (!first) out.append(',')
                    first = false
                    string(k.toString(), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                var first = true
                for (v in value) {
                    if (!first) out.append(',')
                    first = false
                    write(v, out)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("JSON has no form for ${value::class.java.name}")
        }
    }

    private fun double(d: Double, out: StringBuilder) {
        when {
            d.isNaN() || d.isInfinite() -> out.append("null")
            // Beyond 2^53 a Double holds only whole numbers anyway; toLong keeps them exact up to 9.2e18.
            d == Math.rint(d) && Math.abs(d) < 9e18 -> out.append(d.toLong())
            else -> out.append(d)
        }
    }

    private fun string(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var pos = 0

        fun fail(what: String) = ParseException("$what at $pos")

        fun space() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(): Any? {
            space()
            if (pos >= text.length) throw fail("unexpected end")
            return when (val c = text[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else throw fail("unexpected '$c'")
            }
        }

        private fun word(w: String, value: Any?): Any? {
            if (!text.startsWith(w, pos)) throw fail("unexpected word")
            pos += w.length
            return value
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            pos++
            space()
            if (pos < text.length && text[pos] == '}') {
                pos++
                return map
            }
            while (true) {
                space()
                if (pos >= text.length || text[pos] != '"') throw fail("expected a key")
                val key = string()
                space()
                expect(':')
                map[key] = value()
                space()
                if (pos < text.length && text[pos] == ',') pos++ else break
            }
            expect('}')
            return map
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            pos++
            space()
            if (pos < text.length && text[pos] == ']') {
                pos++
                return list
            }
            while (true) {
                list.add(value())
                space()
                if (pos < text.length && text[pos] == ',') pos++ else break
            }
            expect(']')
            return list
        }

        private fun expect(c: Char) {
            if (pos >= text.length || text[pos] != c) throw fail("expected '$c'")
            pos++
        }

        private fun string(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) throw fail("unterminated string")
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> throw fail("control character in string")
                    c != '\\' -> out.append(c)
                    pos >= text.length -> throw fail("unterminated string")
                    else -> when (val e = text[pos++]) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = text.substring(pos, minOf(pos + 4, text.length))
                            if (hex.length < 4 || hex.any { Character.digit(it, 16) < 0 }) throw fail("bad \\u escape")
                            out.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                        else -> throw fail("bad escape")
                    }
                }
            }
        }

        /** The JSON number grammar: -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)? */
        private fun number(): Double {
            val start = pos
            if (text[pos] == '-') pos++
            if (pos < text.length && text[pos] == '0') pos++ else digits()
            if (pos < text.length && text[pos] == '.') {
                pos++
                digits()
            }
            if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
                pos++
                if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos++
                digits()
            }
            return text.substring(start, pos).toDouble()
        }

        private fun digits() {
            val start = pos
            while (pos < text.length && text[pos] in '0'..'9') pos++
            if (pos == start) throw fail("expected a digit")
        }
    }
}
