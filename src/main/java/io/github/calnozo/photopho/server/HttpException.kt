package io.github.calnozo.photopho.server

/** A refusal that leaves as the API's error shape: [status], machine-readable [code], human [message]. */
class HttpException(val status: Int, val code: String, message: String) : Exception(message)
