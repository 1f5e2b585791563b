/*
 * Turns the page's orientation request into an Activity orientation lock. execute reads the first
 * array entry, picks one of three ActivityInfo constants and always answers success, even when the
 * message is missing or malformed.
 */
package handlers;

import android.content.pm.ActivityInfo;

import com.fenrivel.base.activities.UIActivity;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's orientation message, args[0] = {"action": "portrait" | "landscape"}: locks the screen
 * to that orientation; any other action lets it follow the device again. Answers success.
 */
public class PermissionCommand {

    private final UIActivity activity;
    private final CallbackContext callbackContext;
    private final JSONArray input;

    public PermissionCommand(UIActivity activity, CallbackContext callbackContext, JSONArray input) {
        this.activity = activity;
        this.callbackContext = callbackContext;
        this.input = input;
    }

    public void execute() {
        JSONObject message = input.optJSONObject(0);
        // A missing or non-object entry becomes the empty action, so it reaches the default case
        // instead of throwing; for example, [] or [{}] unlocks the orientation.
        String action = message == null ? "" : message.optString("action");
        switch (action) {
            case "portrait":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        callbackContext.success();
    }
}
