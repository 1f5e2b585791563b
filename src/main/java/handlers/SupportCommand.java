package handlers;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

import support.HelpshiftManager;

/** The page's `helpShift` message: opens the support conversation and answers once it is opening. */
public class SupportCommand {
    private final Activity activity;
    private final CallbackContext callback;

    public SupportCommand(Activity activity, CallbackContext callback, JSONArray input) {
        this.activity = activity;
        this.callback = callback;
    }

    public void execute(HelpshiftManager helpshiftManager) {
        helpshiftManager.showConversation(activity);
        // Answers right after asking for the conversation, without waiting for it to appear.
        callback.success();
    }
}
