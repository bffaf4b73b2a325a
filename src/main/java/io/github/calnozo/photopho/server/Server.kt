package io.github.calnozo.photopho.server

import javax.net.ssl.SSLContext

class Server(private val ssl: SSLContext, private val api: Api) {
    fun start(): Int = TODO()
    fun stop(): Unit = TODO()
}
