package io.github.calnozo.photopho.identity

object Der {
    fun seq(vararg parts: ByteArray): ByteArray = TODO()
    fun set(vararg parts: ByteArray): ByteArray = TODO()
    fun oid(dotted: String): ByteArray = TODO()
    fun utf8(text: String): ByteArray = TODO()
    fun integer(value: ByteArray): ByteArray = TODO()
    fun explicit(tag: Int, inner: ByteArray): ByteArray = TODO()
    fun time(epochMillis: Long): ByteArray = TODO()
    fun bitString(bytes: ByteArray): ByteArray = TODO()
}
