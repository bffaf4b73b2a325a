package io.github.calnozo.photopho.service

import android.app.NotificationManager
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Carries a delete request from the server's thread to the user: Android's Trash prompt can only
 * be launched by an activity, so the request waits in [pending] until MainActivity shows it.
 */
object TrashBroker {
    /** A Trash request waiting for the user; MainActivity launches [sender] and calls [answer]. */
    class Request(val sender: IntentSender) {
        /** Holds the first answer only; a later one is dropped. */
        private val answers = ArrayBlockingQueue<Boolean>(1)

        fun answer(approved: Boolean) {
            answers.offer(approved)
        }

        /** True only for an approval given within [millis]. */
        internal fun await(millis: Long): Boolean = answers.poll(millis, TimeUnit.MILLISECONDS) == true
    }

    var pending: Request? by mutableStateOf(null)
        private set

    /**
     * Blocks the calling (server) thread until the user answers the Trash prompt for [uris], or
     * until [ANSWER_TIMEOUT_MS] passes, which counts as a refusal. True when the user agreed.
     */
    fun ask(context: Context, uris: List<Uri>): Boolean {
        val sender = MediaStore.createTrashRequest(context.contentResolver, uris, true).intentSender
        val request = Request(sender)
        val notifications = context.getSystemService(NotificationManager::class.java)
        try {
            // Posted first, so the notification is there whenever a screen takes up the request.
            notifications.notify(NOTIFICATION_ID, Notifications.delete(context, uris.size))
            pending = request
            return request.await(ANSWER_TIMEOUT_MS)
        } finally {
            pending = null
            notifications.cancel(NOTIFICATION_ID)
        }
    }

    /** The delete notification's id, apart from the transfer notification's 1. */
    private const val NOTIFICATION_ID = 2

    /** 2 minutes, 120 000 ms. */
    private const val ANSWER_TIMEOUT_MS = 2 * 60_000L
}
