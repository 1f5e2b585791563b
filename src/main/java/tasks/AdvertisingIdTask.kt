package tasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the advertising id off the main thread and hands it to [onResult] on the main thread: the id
 * as a String, or the error when there is none (no Play services, ...).
 */
abstract class AdvertisingIdTask(private val context: Context) {

    abstract fun onResult(resultOpt: Any?)

    fun execute() {
        // getAdvertisingIdInfo blocks, and Play services refuses it on the main thread.
        Thread {
            // Any Exception becomes the result, so onResult gets a String, an Exception or a null
            // id.
            val result: Any? = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context).id
            } catch (e: Exception) {
                e
            }
            Handler(Looper.getMainLooper()).post { onResult(result) }
        }.start()
    }
}
