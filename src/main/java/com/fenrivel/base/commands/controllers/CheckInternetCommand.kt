/*
 * Checks the active network once per call. When offline, it logs and shows a dialog whose retry
 * action calls execute again. Each retry therefore repeats the check and may show the dialog
 * again.
 */
package com.fenrivel.base.commands.controllers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.fenrivel.utils.helpers.PermissionDialog
import command.Command
import logging.Logger2
import resources.R

/** Goes on with [onOnline] once the device is online; while offline it offers to check again. */
class CheckInternetCommand(private val activity: Activity, private val onOnline: () -> Unit) : Command {

    override fun execute() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is deprecated but still used here, and a null network counts as
        // offline.
        @Suppress("DEPRECATION")
        if (connectivity.activeNetworkInfo?.isConnected == true) {
            onOnline()
            return
        }
        Logger2.log(activity, "No internet connection")
        PermissionDialog.show(
            activity.getString(R.string.no_internet_title),
            activity.getString(R.string.no_internet_message),
            activity.getString(R.string.no_internet_retry),
            Runnable { execute() },
            null,
            null,
            activity,
            activity.isFinishing
        )
    }
}
