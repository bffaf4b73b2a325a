package io.github.calnozo.photopho.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class TransferService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {}
        fun stop(context: Context) {}
    }
}
