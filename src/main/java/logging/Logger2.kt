package logging

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * The app's log: each message goes to Logcat under the source's tag and into [lines] as
 * "[time][tag][message]" on one line (line breaks as spaces), the form that the debug log screen lists.
 */
object Logger2 {

    /** The in-app log, oldest first. */
    @JvmStatic
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    @JvmOverloads
    fun log(context: Any, message: String, networkId: Boolean = false) {
        val tag = tagOf(context)
        // networkId picks the priority: info when true, debug otherwise.
        if (networkId) Log.i(tag, message) else Log.d(tag, message)
        // A new formatter per call, as SimpleDateFormat is not thread-safe; lines is synchronized
        // for the same reason.
        lines.add("[" + SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + "][" + tag + "][" + message.replace('\n', ' ') + "]")
    }

    @JvmStatic
    fun i(context: Context, message: String) = log(context, message, true)

    @JvmStatic
    fun logError(context: Context, error: Throwable, networkId: Boolean) =
        log(context, "Error: " + Log.getStackTraceString(error), networkId)

    @JvmStatic
    fun logWarning(context: Context, warning: Exception, networkId: Boolean) =
        log(context, "Warning: $warning", networkId)

    /**
     * A String source is the tag itself; anything else gives its class's simple name.
     */
    private fun tagOf(source: Any): String = if (source is String) source else source.javaClass.simpleName
}
