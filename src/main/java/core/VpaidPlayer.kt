/*
 * Hosts a VPAID 2.0 creative in a WebView: a host page loads the creative's script, subscribes to
 * its events and initialises it with the given ad parameters and the page's video and slot
 * elements. Events come back through the Bridge, move to the main thread and become listener calls
 * in onCreativeEvent, while commands go the other way through callAd. The state starts at LOADING,
 * turns LOADED on AdLoaded, and setting it to SHOWING starts the ad. destroyVpaid must be the last
 * call, since it destroys the WebView.
 */
package core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.eltetor.mobileadssdk.internal.AdState
import com.eltetor.mobileadssdk.internal.VpaidReadyCallback
import org.json.JSONObject

/**
 * A VPAID 2.0 host: a WebView page loads the creative's script, initialises it, and passes its
 * events back through a JavaScript bridge to the listener.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class VpaidPlayer(context: Context, creativeUrl: String, adParameters: String) : WebView(context) {
    /**
     * Changed from inside only by changeVpaidAdState and the AdLoaded event.
     */
    var vpaidAdState = AdState.LOADING
        private set
    var showVpaidAdAfterLoad = false
    private val handler = Handler(Looper.getMainLooper())
    private var playbackListener: VideoPlaybackListener? = null
    private var interactionListener: AdInteractionListener? = null
    private var errorListener: ErrorListener? = null
    private var readyCallback: VpaidReadyCallback? = null

    init {
        setBackgroundColor(Color.BLACK)
        settings.javaScriptEnabled = true
        // Lets the creative's video start without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        addJavascriptInterface(Bridge(), "VpaidBridge")
        // Both values go in as JSON-quoted string literals, so quotes in them cannot break the
        // page script.
        val page = HOST_PAGE.replace("CREATIVE_URL", JSONObject.quote(creativeUrl)).replace("AD_PARAMETERS", JSONObject.quote(adParameters))
        loadDataWithBaseURL(creativeUrl, page, "text/html", "UTF-8", null)
    }

    /**
     * One object must implement all three listener interfaces; it takes every slot, replacing any
     * earlier listener.
     */
    fun <L> addListener(listener: L) where L : VideoPlaybackListener, L : AdInteractionListener, L : ErrorListener {
        playbackListener = listener
        interactionListener = listener
        errorListener = listener
    }

    /** Calls back once the creative has loaded, or reports a timeout. */
    fun launchVpaidReadyChecker(callback: VpaidReadyCallback) {
        // Once past LOADING, the callback runs at once.
        if (vpaidAdState != AdState.LOADING) {
            return callback.onReady(this)
        }
        readyCallback = callback
        // For a single pending check, whichever comes first, AdLoaded or this timeout, clears
        // readyCallback. The callback therefore gets onReady or onTimeout, not both.
        handler.postDelayed({
            if (readyCallback != null) {
                readyCallback = null
                callback.onTimeout()
            }
        }, READY_TIMEOUT_MS)
    }

    fun changeVpaidAdState(newAdState: AdState) {
        vpaidAdState = newAdState
        if (newAdState == AdState.SHOWING) {
            callAd("startAd()")
        }
    }

    /**
     * The Float goes into the script as Kotlin prints it, e.g. 0.5f as 0.5.
     */
    fun setAdVolume(volume: Float) = callAd("setAdVolume($volume)")

    fun pauseAd() = callAd("pauseAd()")

    fun resumeAd() = callAd("resumeAd()")

    fun destroyVpaid() {
        // Drops the pending timeout and any bridge events not yet handled, so none of them run
        // after destroy.
        handler.removeCallbacksAndMessages(null)
        readyCallback = null
        removeJavascriptInterface("VpaidBridge")
        destroy()
    }

    /**
     * Calls made before the script has loaded and set window.ad are ignored.
     */
    private fun callAd(call: String) = evaluateJavascript("if (window.ad) ad.$call", null)

    private fun onCreativeEvent(name: String, argument: String?) {
        when (name) {
            "AdLoaded" -> {
                // AdLoaded also answers a waiting ready check once, then clears it.
                vpaidAdState = AdState.LOADED
                readyCallback?.let {
                    readyCallback = null
                    it.onReady(this)
                }
            }
            "AdImpression" -> playbackListener?.onImpression()
            "AdVideoStart" -> playbackListener?.onVideoStarted()
            "AdVideoFirstQuartile" -> playbackListener?.onFirstQuartile()
            "AdVideoMidpoint" -> playbackListener?.onMidpoint()
            "AdVideoThirdQuartile" -> playbackListener?.onThirdQuartile()
            "AdVideoComplete" -> playbackListener?.onVideoCompleted()
            "AdPaused" -> playbackListener?.onPauseAd()
            "AdPlaying" -> playbackListener?.onAdResumed()
            "AdClickThru" -> interactionListener?.handleClick(null, false, argument)
            "AdSkipped", "AdStopped" -> interactionListener?.onSkip()
            "AdError" -> errorListener?.onVpaidError(argument, null)
        }
    }

    private inner class Bridge {
        /** Called on the WebView's JavaScript thread, so the event is handed to the main thread. */
        @JavascriptInterface
        fun onEvent(name: String, argument: String?) {
            handler.post { onCreativeEvent(name, argument) }
        }
    }

    private companion object {
        const val READY_TIMEOUT_MS = 10_000L
        /**
         * The names in events must match the cases in onCreativeEvent. A script that fails to load
         * is reported as AdError.
         */
        const val HOST_PAGE = """<html><body style="margin:0;background:#000">
<video id="video" style="position:absolute;width:100%;height:100%" playsinline></video>
<div id="slot" style="position:absolute;width:100%;height:100%"></div>
<script>
var ad;
var events = ['AdLoaded','AdImpression','AdVideoStart','AdVideoFirstQuartile','AdVideoMidpoint','AdVideoThirdQuartile',
  'AdVideoComplete','AdPaused','AdPlaying','AdClickThru','AdSkipped','AdStopped','AdError'];
function send(name, arg) { VpaidBridge.onEvent(name, arg === undefined || arg === null ? null : String(arg)); }
var script = document.createElement('script');
script.src = CREATIVE_URL;
script.onerror = function() { send('AdError', 'The VPAID script did not load'); };
script.onload = function() {
  ad = getVPAIDAd();
  ad.handshakeVersion('2.0');
  events.forEach(function(name) { ad.subscribe(function(arg) { send(name, arg); }, name); });
  ad.initAd(innerWidth, innerHeight, 'normal', -1, {AdParameters: AD_PARAMETERS},
    {slot: document.getElementById('slot'), videoSlot: document.getElementById('video'), videoSlotCanAutoPlay: true});
};
document.body.appendChild(script);
</script></body></html>"""
    }
}
