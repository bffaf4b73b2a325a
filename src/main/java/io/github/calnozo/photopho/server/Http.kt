package io.github.calnozo.photopho.server

import io.github.calnozo.photopho.core.Json
import java.io.OutputStream

/** HTTP/1.1 replies as the API writes them; every reply but [writeHead]'s own carries Content-Length. */
object Http {
    private val REASONS = mapOf(
        200 to "OK",
        206 to "Partial Content",
        400 to "Bad Request",
        401 to "Unauthorized",
        403 to "Forbidden",
        404 to "Not Found",
        409 to "Conflict",
        416 to "Range Not Satisfiable",
        429 to "Too Many Requests",
        500 to "Internal Server Error",
    )

    private val RANGE = Regex("^bytes=(\\d+)-$")

    /** The status line and [headers]; the caller lists Content-Length and writes the body after. */
    fun writeHead(out: OutputStream, status: Int, headers: List<Pair<String, String>>) {
        val head = StringBuilder("HTTP/1.1 $status ${REASONS[status].orEmpty()}\r\n")
        for ((name, value) in headers) head.append(name).append(": ").append(value).append("\r\n")
        head.append("\r\n")
        out.write(head.toString().toByteArray(Charsets.UTF_8))
    }

    fun writeJson(out: OutputStream, status: Int, body: Map<String, Any?>) =
        writeBytes(out, status, "application/json; charset=utf-8", Json.write(body).toByteArray(Charsets.UTF_8))

    fun writeBytes(out: OutputStream, status: Int, contentType: String, bytes: ByteArray) =
        reply(out, status, contentType, bytes, emptyList())

    /** The API's one error shape: `{"error": code, "message": message}`, with any [extraHeaders]. */
    fun writeError(
        out: OutputStream,
        status: Int,
        code: String,
        message: String,
        extraHeaders: List<Pair<String, String>> = emptyList(),
    ) {
        val body = Json.write(linkedMapOf("error" to code, "message" to message)).toByteArray(Charsets.UTF_8)
        reply(out, status, "application/json; charset=utf-8", body, extraHeaders)
    }

    /**
     * Where a download starts: null without a Range header, N for `bytes=N-`. Any other form, or a
     * start at or past the end of a file (bar 0, which serves even an empty file), is a 416.
     */
    fun rangeStart(range: String?, size: Long): Long? {
        if (range == null) return null
        val start = RANGE.find(range.trim())?.groupValues?.get(1)?.toLongOrNull()
        if (start == null || (start > 0 && start >= size)) {
            throw HttpException(416, "bad_range", "That range is not part of the file.")
        }
        return start
    }

    private fun reply(
        out: OutputStream,
        status: Int,
        contentType: String,
        bytes: ByteArray,
        extraHeaders: List<Pair<String, String>>,
    ) {
        writeHead(
            out, status,
            listOf("Content-Type" to contentType, "Content-Length" to bytes.size.toString()) + extraHeaders,
        )
        out.write(bytes)
    }
}
