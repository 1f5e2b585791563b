/*
 * Routes a voice-chat action to the VoiceChatManager. execute checks the manager on the caller's
 * thread, then run parses and dispatches on the UI thread. Every action's data is passed on as
 * JSON text. The callback gets one answer: success after the manager call returns, or an error for
 * a missing manager, an unknown action or bad JSON.
 */
package handlers;

import com.fenrivel.base.activities.UIActivity;
import com.fenrivel.base.voice.chat.VoiceChatManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's vivox message, {"action": "join|leave|toggleMic|toggleSound|mute|kick", "data": {...}}
 * (data an object or its JSON text). It runs on the UI thread, where the voice client's answers
 * arrive; the results reach the page as window events.
 */
public class VoiceChatCommand {

    private final UIActivity activity;
    private final CallbackContext callback;
    private final JSONArray input;

    public VoiceChatCommand(UIActivity activity, CallbackContext callback, JSONArray input) {
        this.activity = activity;
        this.callback = callback;
        this.input = input;
    }

    public void execute(VoiceChatManager manager) {
        if (manager == null) {
            callback.error("Voice chat is not ready");
            return;
        }
        activity.runOnUiThread(() -> run(manager));
    }

    private void run(VoiceChatManager manager) {
        try {
            JSONObject command = input.getJSONObject(0);
            String action = command.getString("action");
            Object data = command.opt("data");
            // data may be an object or a string. toString gives a JSONObject's JSON text and a
            // String unchanged, so both forms reach the manager as the same text, and absent data
            // becomes "{}"; leave ignores it.
            String args = data == null ? "{}" : data.toString();
            switch (action) {
                case "join":
                    manager.join(args);
                    break;
                case "leave":
                    manager.leave();
                    break;
                case "toggleMic":
                    manager.toggleMic(args);
                    break;
                case "toggleSound":
                    manager.toggleSound(args);
                    break;
                case "mute":
                    manager.mute(args);
                    break;
                case "kick":
                    manager.kick(args);
                    break;
                default:
                    callback.error("Unknown voice chat action: " + action);
                    return;
            }
            callback.success();
        } catch (JSONException e) {
            callback.error(e.getMessage());
        }
    }
}
