package com.fenrivel.base.commands.controllers

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import command.Command
import resources.R

/**
 * Covers the main screen with the splash of the start screen until the page hides it
 * ([HideSplashScreenCommand]). It goes onto the window's root view, above the content that the
 * web view later replaces.
 */
class ShowSplashScreenCommand(
    private val context: Context,
    private val activity: Activity,
    private val root: View
) : Command {

    override fun execute() {
        val group = root as ViewGroup
        // A tagged splash already on the root means it is showing, so a second call does not stack
        // another copy.
        if (group.findViewWithTag<View>(SPLASH_TAG) != null) return
        // With attachToRoot false the view only takes the root's layout params; addView below is
        // what attaches it.
        val splash = LayoutInflater.from(context).inflate(R.layout.activity_initial, group, false)
        splash.tag = SPLASH_TAG
        splash.findViewById<View>(R.id.splash).visibility = View.VISIBLE
        group.addView(splash)
    }

    internal companion object {
        const val SPLASH_TAG = "splashScreen"
    }
}
