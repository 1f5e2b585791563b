package logging

import android.util.Log

/** The ad SDK's logger: thin android.util.Log wrappers. */
object SdkLogger {

    fun debug(tag: String, message: String?) = log(Log.DEBUG, tag, message)

    fun warning(tag: String, message: String?) = log(Log.WARN, tag, message)

    /** Logs at an android.util.Log priority, with the throwable's stack trace when there is one. */
    fun log(priority: Int, tag: String, message: String?, throwable: Throwable? = null) {
        // Without a throwable the message goes out unchanged; a null message logs as empty text.
        val trace = throwable?.let { "\n" + Log.getStackTraceString(it) }.orEmpty()
        Log.println(priority, tag, message.orEmpty() + trace)
    }
}
