package core

import android.graphics.Point
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.eltetor.mobileadssdk.internal.ErrorType
import com.eltetor.mobileadssdk.internal.TrackingEvent
import com.eltetor.mobileadssdk.internal.VastAdModel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.SdkLogger

private const val LOG_TAG = "BMAS"
private val trackingScope = CoroutineScope(Dispatchers.IO)

/**
 * Sends each tracking URL with an HTTP GET off the main thread, its VAST macros filled in
 * (an unknown value is -1).
 */
fun List<TrackingEvent>.fireTrackingEvents(
    adModel: VastAdModel,
    playHeadPosition: Long?,
    errorType: ErrorType? = null,
    currentPosition: Point? = null,
) {
    // With no events, no date formatting or coroutine takes place.
    if (isEmpty()) {
        return
    }
    val playHead = playHeadPosition?.let {
        // For example, 3,723,456 ms gives "01:02:03.456".
        String.format(Locale.US, "%02d:%02d:%02d.%03d", it / 3_600_000, it / 60_000 % 60, it / 1000 % 60, it % 1000)
    }
    val macros = mapOf(
        "[ADPLAYHEAD]" to playHead,
        "[CONTENTPLAYHEAD]" to playHead,
        "[ERRORCODE]" to errorType?.code?.toString(),
        "[CLICKPOS]" to currentPosition?.let { "${it.x},${it.y}" },
        "[TIMESTAMP]" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date()),
        "[CACHEBUSTING]" to Random.nextInt(10_000_000, 100_000_000).toString(),
        "[ASSETURI]" to adModel.mediaUrl,
    )
    val urls = map { event ->
        macros.entries.fold(event.url) { url, (macro, value) -> url.replace(macro, URLEncoder.encode(value ?: "-1", "UTF-8")) }
    }
    // The requests go one after another on the IO dispatcher.
    trackingScope.launch { urls.forEach { sendTrackingRequest(it) } }
}

/** One GET; a request that cannot be sent is kept to be sent again after a restart. */
fun sendTrackingRequest(url: String) {
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Reading responseCode is what sends the request, so both timeouts must be set before
            // it.
            SdkLogger.log(Log.DEBUG, LOG_TAG, "Tracking ${connection.responseCode} $url")
        } finally {
            connection.disconnect()
        }
    } catch (exception: IOException) {
        SdkLogger.warning(tag = LOG_TAG, message = "Tracking request failed: $url ${exception.message}")
        SharedPrefsHolder.addPendingRequest(url)
    }
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/** Runs [block] on the receiver; a throw (the OM SDK throws on misuse) is logged and gives null. */
inline fun <T, R> T.runOmid(tag: String = "BMAS:OMID", priority: Int = Log.WARN, block: T.() -> R): R? =
    try {
        block()
    } catch (throwable: Throwable) {
        SdkLogger.log(priority, tag, throwable.message, throwable)
        // A throw and a block that returns null both give null to the caller.
        null
    }
