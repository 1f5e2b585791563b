package com.fenrivel.base.store.extensions

import android.content.Context
import com.fenrivel.base.constants.Error
import com.fenrivel.base.constants.ServerLogMessage
import logging.Logger2

/** Logs a store event for the server, with its error and data, through the app's network log. */
object ServerLogger {
    fun log(
        context: Context,
        message: ServerLogMessage,
        error: Error?,
        data: String,
    ) {
        // A null error and empty data are both dropped, so the line never has stray spaces:
        // "MESSAGE ERROR data".
        Logger2.log(context, listOfNotNull(message.name, error?.name, data.ifEmpty { null }).joinToString(" "), true)
    }
}
