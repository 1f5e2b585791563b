package com.fenrivel.utils.notifications

import android.app.Activity
import androidx.core.app.NotificationManagerCompat

/** The app's notifications as seen from the main screen. */
class NotificationHelper(private val activity: Activity) {

    /** The app is in front again: the notifications it has shown are read, so they are cleared. */
    fun refresh() {
        // Clears every notification this app has posted, not only one kind.
        NotificationManagerCompat.from(activity).cancelAll()
    }
}
