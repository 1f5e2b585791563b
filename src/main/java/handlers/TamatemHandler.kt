package handlers

import android.app.Activity
import android.view.View
import com.fenrivel.base.activities.UIActivity
import com.fenrivel.base.messages.ETamatemAction
import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.tamatem.auth.TamatemAuth
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import resources.R

/**
 * The page's `tamatem` message, `{"action":"login"}`: the partner's login answers by opening the
 * app's redirect URI, and UIActivity.onNewIntent answers the kept callback with `{"code":...}` or
 * `{"error":...}`.
 */
class TamatemHandler {

    fun handle(callbackContext: CallbackContext, args: JSONArray, activity: Activity, view: View?) {
        val name = args.getJSONObject(0).getString("action")
        // Gson maps the action text onto the enum and yields null for a name it does not know.
        when (Gson().fromJson(JsonPrimitive(name), ETamatemAction::class.java)) {
            ETamatemAction.Login -> {
                // Kept before login starts, since the answer arrives later through the redirect,
                // not here.
                UIActivity.authCallback = callbackContext
                TamatemAuth.login(activity, activity.getString(R.string.tamatem_client_id), activity.getString(R.string.tamatem_redirect_uri))
            }
            // An unknown action leaves the callback unanswered.
            null -> Logger2.log(activity, "Unknown tamatem action: $name")
        }
    }
}
