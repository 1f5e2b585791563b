package com.fenrivel.utils.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object StoreRedirector {

    /** Opens the app's store listing in the Play Store app, or in the browser when there is none. */
    @JvmStatic
    fun redirectToStore(activity: Activity) {
        val id = activity.packageName
        try {
            // When no app handles market: links, ActivityNotFoundException is thrown, and the same
            // listing is opened as a web page instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
