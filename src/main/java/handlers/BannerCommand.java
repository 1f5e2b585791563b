package handlers;

import android.app.Activity;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import overlay.OverlayManager;

/**
 * The page's voiceRecorder message, {"action": "show", "maxDuration": ms}: "show" opens the voice
 * recorder panel, which answers the callback with the recording; any other action closes it.
 */
public class BannerCommand {

    /** The recording's length limit when the page gives none. */
    private static final long DEFAULT_MAX_DURATION_MS = 60000;

    private final Activity activity;
    private final CallbackContext callback;
    private final JSONArray input;

    public BannerCommand(Activity activity, CallbackContext callback, JSONArray input) {
        this.activity = activity;
        this.callback = callback;
        this.input = input;
    }

    public void execute(OverlayManager overlayManager, View webView) {
        try {
            JSONObject command = input.getJSONObject(0);
            // getString throws when "action" is missing, so the page gets an error instead of a
            // close.
            if (command.getString("action").equals("show")) {
                // A missing or non-numeric maxDuration falls back to one minute.
                long maxDuration = command.optLong("maxDuration", DEFAULT_MAX_DURATION_MS);
                // The panel is only touched on the UI thread; the callback stays unanswered until
                // the panel answers it.
                activity.runOnUiThread(() -> overlayManager.show(webView, callback, maxDuration));
            } else {
                activity.runOnUiThread(() -> overlayManager.dismiss(callback, webView));
            }
        } catch (JSONException e) {
            callback.error(e.getMessage());
        }
    }
}
