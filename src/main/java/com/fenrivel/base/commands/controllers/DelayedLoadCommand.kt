package com.fenrivel.base.commands.controllers

import command.Command
import config.RemoteConfig

/**
 * After [seconds], goes on with the version check ([onCheckVersion]) when the remote config names an
 * app version to compare with, otherwise straight on with the bundle ([onLoad]).
 */
class DelayedLoadCommand(
    private val seconds: Long,
    private val onCheckVersion: () -> Unit,
    private val onLoad: () -> Unit
) : Command {

    override fun execute() {
        // Posted through ChainHandler so DestroyCommand can drop it; seconds become ms, so 3 gives
        // 3000.
        ChainHandler.postDelayed(seconds * 1000) {
            // Read when the delay ends, not when the step is posted.
            if (RemoteConfig.getInstance().config().getString("app_version").isNotEmpty()) {
                onCheckVersion()
            } else {
                onLoad()
            }
        }
    }
}
