package io.github.calnozo.photopho.server

import java.io.OutputStream

object Http {
    fun writeHead(out: OutputStream, status: Int, headers: List<Pair<String, String>>): Unit = TODO()
    fun writeJson(out: OutputStream, status: Int, body: Map<String, Any?>): Unit = TODO()
    fun writeBytes(out: OutputStream, status: Int, contentType: String, bytes: ByteArray): Unit = TODO()
    fun writeError(out: OutputStream, status: Int, code: String, message: String, extraHeaders: List<Pair<String, String>> = emptyList()): Unit = TODO()
    fun rangeStart(range: String?, size: Long): Long? = TODO()
}
