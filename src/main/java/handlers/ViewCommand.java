/*
 * Turns the page's user object into a string map for the support service's login. Each top-level
 * key is copied in turn, then the callback answers success, or an error naming the parse failure.
 */
package handlers;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import support.HelpshiftManager;

/**
 * The page's `user` message: the user's data, `[{"userId": ..., "userEmail": ..., ...}]`, signs the
 * user in to the support service as given, key by key.
 */
public class ViewCommand {
    private final CallbackContext callback;
    private final JSONArray input;

    public ViewCommand(Activity activity, CallbackContext callback, JSONArray input, CordovaWebView appView) {
        this.callback = callback;
        this.input = input;
    }

    public void execute(HelpshiftManager helpshiftManager) {
        try {
            JSONObject user = input.getJSONObject(0);
            Map<String, String> userData = new HashMap<>();
            Iterator<String> keys = user.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are read with getString, so numbers and nested objects arrive as their
                // text form. Any JSONException, including a missing first entry, skips the login
                // and answers an error instead.
                userData.put(key, user.getString(key));
            }
            helpshiftManager.login(userData);
            callback.success();
        } catch (JSONException e) {
            callback.error("Invalid user: " + e.getMessage());
        }
    }
}
