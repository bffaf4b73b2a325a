package io.github.calnozo.photopho.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import io.github.calnozo.photopho.Hub

/**
 * The foreground service (type dataSync) that keeps the hub serving while the screen is off.
 * Its notification is the transfer notification, which Hub updates under [NOTIFICATION_ID].
 */
class TransferService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notifications.transfer(this, null, Hub.state.sentFiles, Hub.state.sentBytes)
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        Hub.start(this)
        // Not restarted by the system: the user starts the app again.
        return START_NOT_STICKY
    }

    /** Android 15 ends a dataSync service after its daily time; the hub stops with it. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Hub.serviceTimedOut()
        stopSelf()
    }

    override fun onDestroy() {
        Hub.serviceStopped()
        super.onDestroy()
    }

    companion object {
        /** The id Hub posts the transfer notification under. */
        const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            context.startForegroundService(Intent(context, TransferService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TransferService::class.java))
        }
    }
}
