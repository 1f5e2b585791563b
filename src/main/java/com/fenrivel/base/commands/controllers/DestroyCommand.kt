package com.fenrivel.base.commands.controllers

import android.app.Activity
import command.Command
import logging.Logger2

/** Drops the start-up chain's pending delayed steps, so none runs into a destroyed screen. */
class DestroyCommand(private val activity: Activity) : Command {

    override fun execute() {
        // A step already running is not stopped; only queued steps are dropped.
        ChainHandler.cancelAll()
        Logger2.log(activity, "Start-up chain stopped")
    }
}
