package io.github.calnozo.photopho.service

import android.app.Notification
import android.content.Context

object Notifications {
    fun transfer(context: Context, laptop: String?, files: Long, bytes: Long): Notification = TODO()
}
