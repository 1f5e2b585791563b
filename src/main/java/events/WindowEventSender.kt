package events

import com.fenrivel.base.bridge.WindowEvent
import org.apache.cordova.CordovaWebView
import org.json.JSONObject

/** Fires a window event on the page through Cordova's native-to-JS queue, from any thread. */
object WindowEventSender {

    @JvmStatic
    fun send(appView: CordovaWebView?, event: WindowEvent, payload: JSONObject?) {
        // A null view drops the event; a null payload still fires it, with an empty object as its
        // data.
        appView?.sendJavascript("cordova.fireWindowEvent('" + event.name + "', " + (payload ?: JSONObject()) + ");")
    }
}
