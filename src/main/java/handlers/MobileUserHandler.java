/*
 * Reads the id from the activity's deviceId field each time handle runs, not when the handler is
 * built. It answers the callback once, with a one-key JSON object.
 */
package handlers;

import com.fenrivel.base.activities.UIActivity;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/** The page's `mobileUser` message: answers `{"deviceId": ...}`, the id this device plays under. */
public class MobileUserHandler {
    private final CallbackContext callback;
    private final UIActivity activity;

    public MobileUserHandler(CallbackContext callback, UIActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    public void handle() throws JSONException {
        callback.success(new JSONObject().put("deviceId", activity.deviceId));
    }
}
