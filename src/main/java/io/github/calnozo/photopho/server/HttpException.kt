package io.github.calnozo.photopho.server

class HttpException(val status: Int, val code: String, message: String) : Exception(message)
