// Stand-in for the IAB OM SDK partner build (com.iab.omid.library.bidstack, not served): activation
// and the last-activity mark. No measurement service runs; calls are checked and logged.
package com.iab.omid.library.bidstack

import android.content.Context
import android.os.SystemClock
import android.util.Log

object Omid {

    private var applicationContext: Context? = null

    /** Uptime of the last user interaction, as the measurement scripts would read it. */
    var lastActivity = 0L
        private set

    @JvmStatic
    fun activate(context: Context) {
        applicationContext = context.applicationContext
    }

    @JvmStatic
    fun isActive(): Boolean = applicationContext != null

    @JvmStatic
    fun updateLastActivity() {
        lastActivity = SystemClock.uptimeMillis()
        Log.d("OMID", "last activity $lastActivity")
    }
}
