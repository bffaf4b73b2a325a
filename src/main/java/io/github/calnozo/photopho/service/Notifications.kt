package io.github.calnozo.photopho.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import io.github.calnozo.photopho.MainActivity
import io.github.calnozo.photopho.R
import io.github.calnozo.photopho.ui.Format

/** The app's two notifications: the transfer one of [TransferService] and the Trash prompt's. */
object Notifications {
    const val CHANNEL_TRANSFER = "transfer"
    const val CHANNEL_DELETE = "delete"

    /** Creates both channels; Android keeps existing ones and only renames them. */
    private fun channels(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_TRANSFER,
                    context.getString(R.string.channel_transfer),
                    NotificationManager.IMPORTANCE_LOW,
                ),
                // High, so the request to delete shows even while the user is in another app.
                NotificationChannel(
                    CHANNEL_DELETE,
                    context.getString(R.string.channel_delete),
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        )
    }

    /** A tap on either notification brings up the home screen. */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * The ongoing notification of [TransferService]: the laptop being served when one was seen,
     * and the totals once something was sent.
     */
    fun transfer(context: Context, laptop: String?, files: Long, bytes: Long): Notification {
        channels(context)
        val title = laptop?.let { context.getString(R.string.notify_sending, it) }
            ?: context.getString(R.string.notify_ready)
        // Once a laptop is seen, the totals replace the hint to open the laptop app, even at 0.
        val text = if (laptop == null && files == 0L && bytes == 0L) {
            context.getString(R.string.notify_ready_body)
        } else {
            context.resources.getQuantityString(
                R.plurals.notify_sent,
                files.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                Format.count(files),
                Format.bytes(bytes),
            )
        }
        return Notification.Builder(context, CHANNEL_TRANSFER)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** Asks the user to open the app, where the Trash prompt for [count] items waits. */
    fun delete(context: Context, count: Int): Notification {
        channels(context)
        return Notification.Builder(context, CHANNEL_DELETE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.resources.getQuantityString(R.plurals.notify_delete_title, count, count))
            .setContentText(context.getString(R.string.notify_delete_body))
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()
    }
}
