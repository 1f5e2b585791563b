/*
 * Counts the started activities of the whole app and calls the single listener only when that
 * count crosses between 0 and 1. register resets the count and subscribes, and the listener can be
 * swapped or set to null at any time.
 */
package common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Follows the whole app going to the background (no activity started) and coming back, and tells
 * the one [Listener]; registered by the Application.
 */
object AppVisibility : Application.ActivityLifecycleCallbacks {

    fun interface Listener {
        fun onChanged(paused: Boolean)
    }

    private var listener: Listener? = null
    private var started = 0

    @JvmStatic
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @JvmStatic
    fun register(application: Application) {
        started = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: the check sees the old count, so only the first activity to start
        // reports a return, paused false.
        if (started++ == 0) listener?.onChanged(false)
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement: only the last stop, 1 to 0, reports paused true. When one activity hands
        // over to another, the new one starts before the old one stops, so the count stays above
        // 0.
        if (--started == 0) listener?.onChanged(true)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
