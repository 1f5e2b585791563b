package com.fenrivel.base.store.extensions

import android.content.Context
import com.fenrivel.base.constants.Error
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONObject

/** Answers a store call with an error: {"code": the Error's name, "message": its text}. */
object ErrorReporter {
    fun report(
        context: Context,
        error: Error,
        callbackContext: CallbackContext,
    ) {
        Logger2.i(context, "Store error: ${error.name}")
        // code is the constant's name, so the page can match it whatever the message text says.
        callbackContext.error(JSONObject().put("code", error.name).put("message", error.message))
    }
}
