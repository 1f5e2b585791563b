package handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import resources.R;

/**
 * The page's nativeInvite message, args[0] = the invite text (with its link): opens the system
 * share sheet with it and answers success.
 */
public class NativeInviteHandler {

    public NativeInviteHandler(Context context, Activity activity, CallbackContext callbackContext, JSONArray args) throws JSONException {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // getString throws when args holds no text, before the chooser opens and with nothing
        // answered.
        send.putExtra(Intent.EXTRA_TEXT, args.getString(0));
        activity.startActivity(Intent.createChooser(send, context.getString(R.string.invite_chooser_title)));
        // Success means the sheet was opened, not that anything was shared.
        callbackContext.success();
    }
}
