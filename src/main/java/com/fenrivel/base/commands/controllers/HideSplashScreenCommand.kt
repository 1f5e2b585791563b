package com.fenrivel.base.commands.controllers

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import command.Command

/** Removes the splash that [ShowSplashScreenCommand] put on the window's root view, on the UI thread. */
class HideSplashScreenCommand(private val activity: Activity, private val root: View) : Command {

    override fun execute() {
        // Views may only change on the UI thread, so this can be called from any thread.
        activity.runOnUiThread {
            val splash = root.findViewWithTag<View>(ShowSplashScreenCommand.SPLASH_TAG)
            // No splash found means it is already gone, so nothing happens.
            if (splash != null) (root as ViewGroup).removeView(splash)
        }
    }
}
