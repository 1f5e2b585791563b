/*
 * Hosts a SIMID interactive creative over the ad's video: a VideoPlayer underneath and a
 * transparent WebView on top that loads a small host page framing the creative. Player events go
 * out as SIMID messages through send, which calls the page's sendToCreative. The page forwards
 * every message it receives to the Bridge, which hands it to the main thread for
 * onCreativeMessage. onStart, onPause and onVolumeChanged keep the video and the creative in step,
 * and onDestroy must come last because it destroys the WebView.
 */
package core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import com.eltetor.mobileadssdk.internal.SimidCreative
import java.util.UUID
import org.json.JSONObject

/**
 * A SIMID host: the ad's video with the interactive creative in a WebView over it. Messages go
 * both ways through the page's postMessage; the creative's requests reach the listener.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class SimidSession(
    context: Context,
    creative: SimidCreative,
    playbackListener: VideoPlaybackListener,
    private val interactionListener: AdInteractionListener,
) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Random per session and put in every outgoing message. messageId counts up from 0, so the
     * first message sent is numbered 0.
     */
    private val sessionId = UUID.randomUUID().toString()
    private var messageId = 0
    private var isCreativeStarted = false
    private val videoPlayer = VideoPlayer(context, View.generateViewId(), creative.mediaUrl, playbackListener)
    private val creativeView = WebView(context)

    init {
        addView(videoPlayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        creativeView.setBackgroundColor(Color.TRANSPARENT)
        creativeView.settings.javaScriptEnabled = true
        // The name must match SimidBridge in HOST_PAGE's script.
        creativeView.addJavascriptInterface(Bridge(), "SimidBridge")
        // The creative URL is written into the page as a JSON-quoted string literal, so quotes in
        // it cannot break the script. Using it as the base URL gives the host page that URL's
        // origin.
        creativeView.loadDataWithBaseURL(
            creative.creativeUrl,
            HOST_PAGE.replace("CREATIVE_URL", JSONObject.quote(creative.creativeUrl)),
            "text/html",
            "UTF-8",
            null,
        )
        addView(creativeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun onStart() {
        videoPlayer.play()
        // The first start asks the creative to start; later starts, after a pause, report play
        // instead.
        if (!isCreativeStarted) {
            isCreativeStarted = true
            send("SIMID:Player:startCreative")
        } else {
            send("SIMID:Media:play")
        }
    }

    fun onPause() {
        videoPlayer.pause()
        send("SIMID:Media:pause")
    }

    fun onVolumeChanged(volume: Float, isMuted: Boolean) {
        videoPlayer.setIsMuted(isMuted = isMuted)
        send("SIMID:Media:volumechange", JSONObject().put("volume", volume.toDouble()).put("muted", isMuted))
    }

    fun onAppBackgrounded() = send("SIMID:Player:appBackgrounded")

    fun onAppForegrounded() = send("SIMID:Player:appForegrounded")

    fun onDestroy() {
        send("SIMID:Player:adStopped")
        // Swaps in a callback that does nothing, so player events after this point reach no
        // listener. adStopped is sent first because the WebView is destroyed at the end.
        videoPlayer.setPlaybackListenerCallback(NoOpCallback())
        videoPlayer.pause()
        creativeView.removeJavascriptInterface("SimidBridge")
        creativeView.destroy()
    }

    private fun send(type: String, args: JSONObject = JSONObject()) {
        val message = JSONObject()
            .put("sessionId", sessionId)
            .put("messageId", messageId++)
            .put("timestamp", System.currentTimeMillis())
            .put("type", type)
            .put("args", args)
        creativeView.evaluateJavascript("sendToCreative($message)", null)
    }

    private fun onCreativeMessage(message: JSONObject) {
        val args = message.optJSONObject("args") ?: JSONObject()
        // Unknown types are ignored. createSession is answered with a resolve carrying the
        // creative's own messageId, or 0 if it sent none.
        when (message.optString("type")) {
            "createSession" -> send("resolve", JSONObject().put("messageId", message.optInt("messageId")))
            "SIMID:Creative:requestSkip", "SIMID:Creative:requestStop" -> interactionListener.onSkip()
            "SIMID:Creative:clickThru" -> interactionListener.handleClick(null, false, args.optString("url"))
            "SIMID:Creative:requestPause" -> videoPlayer.pause()
            "SIMID:Creative:requestPlay" -> videoPlayer.play()
        }
    }

    private inner class Bridge {
        /** Called on the WebView's JavaScript thread, so the message is handed to the main thread. */
        @JavascriptInterface
        fun postMessage(message: String) {
            // Text that is not a JSON object is dropped without a report.
            handler.post { runCatching { JSONObject(message) }.getOrNull()?.let(::onCreativeMessage) }
        }
    }

    private companion object {
        /**
         * The script forwards every window message to SimidBridge, turning non-string data into
         * JSON text first; CREATIVE_URL is replaced in init.
         */
        const val HOST_PAGE = """<html><body style="margin:0;background:transparent">
<iframe id="creative" style="border:0;width:100%;height:100%" allow="autoplay"></iframe>
<script>
var frame = document.getElementById('creative');
frame.src = CREATIVE_URL;
function sendToCreative(message) { frame.contentWindow.postMessage(JSON.stringify(message), '*'); }
window.addEventListener('message', function(event) {
  SimidBridge.postMessage(typeof event.data === 'string' ? event.data : JSON.stringify(event.data));
});
</script></body></html>"""
    }
}
