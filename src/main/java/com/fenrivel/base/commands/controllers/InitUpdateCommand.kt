package com.fenrivel.base.commands.controllers

import android.app.Activity
import command.Command
import config.RemoteConfig

/** Loads the remote config that the version check reads, then goes on with [onDone]. */
class InitUpdateCommand(private val activity: Activity, private val onDone: () -> Unit) : Command {

    override fun execute() {
        // The application context, so the config does not keep this activity.
        RemoteConfig.getInstance().init(activity.applicationContext)
        onDone()
    }
}
