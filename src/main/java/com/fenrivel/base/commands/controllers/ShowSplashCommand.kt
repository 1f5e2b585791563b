package com.fenrivel.base.commands.controllers

import android.app.Activity
import android.content.Context
import android.view.View
import command.Command
import resources.R

/**
 * Shows the splash on the start screen in place of the logo for the minimum splash time
 * ([R.integer.splashMinimumSeconds]), then goes on with [onDone].
 */
class ShowSplashCommand(
    private val context: Context,
    private val activity: Activity,
    private val onDone: () -> Unit
) : Command {

    override fun execute() {
        activity.findViewById<View>(R.id.logo).visibility = View.GONE
        activity.findViewById<View>(R.id.splash).visibility = View.VISIBLE
        // The resource is in seconds. Multiplying by 1000L gives milliseconds as a Long, e.g. 3
        // becomes 3000.
        ChainHandler.postDelayed(context.resources.getInteger(R.integer.splashMinimumSeconds) * 1000L) {
            onDone()
        }
    }
}
