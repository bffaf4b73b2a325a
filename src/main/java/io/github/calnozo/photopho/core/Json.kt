package io.github.calnozo.photopho.core

object Json {
    class ParseException(message: String) : Exception(message)
    fun parse(text: String): Any? = TODO()
    fun write(value: Any?): String = TODO()
}
