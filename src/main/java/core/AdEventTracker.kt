/*
 * Routes ad events by ad id. Each log call writes one line to the SDK log and then calls every
 * observer registered under that identifier. Observers sit in a copy-on-write list, so they can
 * register or be removed while an event is being dispatched. LifecycleReceiver is one such
 * observer, bound to a fullscreen ad screen.
 */
package core

import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.internal.AdEventType
import com.eltetor.mobileadssdk.internal.ObserverRemoval
import com.eltetor.mobileadssdk.internal.lifecycleReceiverCallback
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import logging.SdkLogger

fun interface AdEventObserver {
    fun onAdEvent(adIdentifier: Int, eventType: AdEventType, message: String?)
}

/** The SDK's event bus: logs each ad event and hands it to the observers of that ad. */
object AdEventTracker {
    private const val LOG_TAG = "BMAS"
    private val observers = CopyOnWriteArrayList<Pair<Int, AdEventObserver>>()

    fun register(observer: AdEventObserver, adId: Int) {
        // Nothing checks for duplicates: an observer registered twice is called twice for each
        // event.
        observers += adId to observer
    }

    fun contains(observer: AdEventObserver) = observers.any { it.second === observer }

    fun removeObserver(removal: ObserverRemoval) {
        // Drops every entry of that receiver under any ad id, compared by identity.
        observers.removeAll { it.second === removal.lifecycleReceiver }
    }

    fun log(adIdentifier: Int, eventType: AdEventType, message: String?, priority: Int, throwable: Throwable?) {
        // The message is appended only when it is present, as in "AD_SHOW_FAILED (ad 3): timeout".
        SdkLogger.log(priority, LOG_TAG, "$eventType (ad $adIdentifier)" + message?.let { ": $it" }.orEmpty(), throwable)
        // Observers of other ad ids are skipped, and each matching entry is called once in
        // registration order.
        observers.filter { it.first == adIdentifier }.forEach { it.second.onAdEvent(adIdentifier, eventType, message) }
    }
}

/** The ad screen's observer: a show failure reported for its ad closes the screen. */
class LifecycleReceiver(private val listener: FullscreenAdActivity) : AdEventObserver {
    override fun onAdEvent(adIdentifier: Int, eventType: AdEventType, message: String?) {
        if (eventType == AdEventType.AD_SHOW_FAILED) {
            // Launched on the screen's own scope, so log does not wait for the callback to run.
            listener.adScope.launch { lifecycleReceiverCallback(activity = listener) }
        }
    }
}
