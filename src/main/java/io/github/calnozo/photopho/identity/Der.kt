package io.github.calnozo.photopho.identity

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The few DER encodings a self-signed certificate needs; each function returns a whole TLV. */
object Der {
    private val UTC_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC)
    private val GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC)

    /** SEQUENCE of already-encoded [parts], in the given order. */
    fun seq(vararg parts: ByteArray): ByteArray = tlv(0x30, concat(parts.asList()))

    /** SET OF already-encoded [parts], sorted by their encodings as DER requires. */
    fun set(vararg parts: ByteArray): ByteArray = tlv(0x31, concat(parts.sortedWith { a, b -> compareEncodings(a, b) }))

    /** OBJECT IDENTIFIER from its dotted form, e.g. "2.5.4.3". */
    fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map { it.toLong() }
        val out = ByteArrayOutputStream()
        base128(arcs[0] * 40 + arcs[1], out)
        for (arc in arcs.drop(2)) base128(arc, out)
        return tlv(0x06, out.toByteArray())
    }

    fun utf8(text: String): ByteArray = tlv(0x0C, text.toByteArray(Charsets.UTF_8))

    /**
     * INTEGER from big-endian two's-complement [value], with redundant leading 0x00 / 0xFF bytes
     * dropped so the encoding is the minimal one DER demands.
     */
    fun integer(value: ByteArray): ByteArray {
        var start = 0
        while (start < value.size - 1 &&
            ((value[start] == 0.toByte() && value[start + 1] >= 0) ||
                (value[start] == 0xFF.toByte() && value[start + 1] < 0))
        ) start++
        val content = if (value.isEmpty()) byteArrayOf(0) else value.copyOfRange(start, value.size)
        return tlv(0x02, content)
    }

    /** Context-specific constructed [tag] (e.g. [0] for the certificate version) around [inner]. */
    fun explicit(tag: Int, inner: ByteArray): ByteArray = tlv(0xA0 or tag, inner)

    /** UTCTime up to 2049, GeneralizedTime from 2050 (as X.509 asks), to the second, in UTC. */
    fun time(epochMillis: Long): ByteArray {
        val instant = Instant.ofEpochMilli(epochMillis)
        val year = instant.atZone(ZoneOffset.UTC).year
        return if (year in 1950..2049) tlv(0x17, UTC_TIME.format(instant).toByteArray(Charsets.US_ASCII))
        else tlv(0x18, GENERALIZED_TIME.format(instant).toByteArray(Charsets.US_ASCII))
    }

    /** BIT STRING of whole bytes (no unused bits). */
    fun bitString(bytes: ByteArray): ByteArray = tlv(0x03, byteArrayOf(0) + bytes)

    private fun tlv(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(content.size + 6)
        out.write(tag)
        val n = content.size
        if (n < 0x80) {
            out.write(n)
        } else {
            // Long form: 0x80 + the count of length bytes, then the length big-endian.
            val len = generateSequence(n) { it ushr 8 }.takeWhile { it > 0 }.map { it and 0xFF }.toList().reversed()
            out.write(0x80 or len.size)
            len.forEach(out::write)
        }
        out.write(content)
        return out.toByteArray()
    }

    /** Seven bits a byte, high groups first, the continuation bit on all but the last. */
    private fun base128(value: Long, out: ByteArrayOutputStream) {
        val groups = generateSequence(value) { it ushr 7 }.takeWhile { it > 0 }.map { (it and 0x7F).toInt() }.toList()
        if (groups.isEmpty()) return out.write(0)
        for (i in groups.indices.reversed()) out.write(if (i > 0) groups[i] or 0x80 else groups[i])
    }

    private fun concat(parts: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        parts.forEach(out::write)
        return out.toByteArray()
    }

    /** Unsigned byte order, the shorter one first when one is a prefix of the other. */
    private fun compareEncodings(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        return a.size - b.size
    }
}
