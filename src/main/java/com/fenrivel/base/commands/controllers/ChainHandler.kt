package com.fenrivel.base.commands.controllers

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

/** The main-thread queue of the start-up chain's delayed steps, so that [DestroyCommand] can drop them. */
internal object ChainHandler {

    private val handler = Handler(Looper.getMainLooper())

    fun postDelayed(delayMillis: Long, step: () -> Unit) {
        // This object is the token, so cancelAll removes exactly these steps and nothing else on
        // the main looper.
        HandlerCompat.postDelayed(handler, { step() }, this, delayMillis)
    }

    fun cancelAll() {
        handler.removeCallbacksAndMessages(this)
    }
}
