package com.fenrivel.base.commands.controllers

import android.app.Activity
import com.fenrivel.utils.helpers.AppPreferences
import command.Command
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Chooses the local web server's port once (kept afterwards, so the page keeps its origin) and
 * stores the base URL the main screen loads the web app from, then goes on with [onReady].
 */
class PrepareEnvironmentCommand(private val activity: Activity, private val onReady: () -> Unit) : Command {

    override fun execute() {
        val preferences = AppPreferences
        if (preferences.serverPort == 0) {
            // Port 0 lets the system pick a free port on the loopback address. The socket is
            // closed at once and only its number is kept.
            preferences.serverPort = ServerSocket(0, 0, InetAddress.getByName(HOST)).use { it.localPort }
        }
        preferences.baseUrl = "http://$HOST:${preferences.serverPort}"
        onReady()
    }

    private companion object {
        const val HOST = "127.0.0.1"
    }
}
