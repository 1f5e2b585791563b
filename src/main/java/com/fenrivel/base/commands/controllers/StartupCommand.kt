package com.fenrivel.base.commands.controllers

import android.app.Activity
import app.state.LifecycleTracker
import command.Command
import logging.Logger2

/** First step of the start-up chain: marks the app as started. */
class StartupCommand(private val activity: Activity) : Command {

    override fun execute() {
        // Sets the lifecycle state first; the log line only records that start-up ran.
        LifecycleTracker.markInitialized()
        Logger2.log(activity, "Startup")
    }
}
