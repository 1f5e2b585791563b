package com.fenrivel.base.commands.controllers

import android.app.Activity
import android.view.View
import command.Command
import resources.R

/** Fades the logo in on the start screen ([R.layout.activity_initial]), then goes on with [onShown]. */
class LogoScreenCommand(private val activity: Activity, private val onShown: () -> Unit) : Command {

    override fun execute() {
        val logo = activity.findViewById<View>(R.id.logo)
        // Set to alpha 0 before it becomes visible, so the logo never flashes at full opacity.
        logo.alpha = 0f
        logo.visibility = View.VISIBLE
        logo.animate()
            .alpha(1f)
            .setDuration(activity.resources.getInteger(android.R.integer.config_longAnimTime).toLong())
            .withEndAction { onShown() }
    }
}
