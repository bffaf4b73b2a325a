package io.github.calnozo.photopho.service

import android.content.Context
import android.content.IntentSender
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object TrashBroker {
    /** A Trash request waiting for the user; MainActivity launches [sender] and calls [answer]. */
    class Request(val sender: IntentSender) {
        fun answer(approved: Boolean) {}
    }

    var pending: Request? by mutableStateOf(null)
        private set

    fun ask(context: Context, uris: List<Uri>): Boolean = false
}
