package handlers;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.UserSessionHolder;

/**
 * The page's `guest` message: `[{"accessToken": ..., "profile": {"name": ...}}]`, the session the
 * page signed in with, is kept in UserSessionHolder (voice chat reads it) and answered with success.
 */
public class LoginHandler {

    public LoginHandler(Context context, CallbackContext callback, JSONArray input) throws JSONException {
        // A missing first argument throws to the caller before anything is stored or answered.
        JSONObject session = input.getJSONObject(0);
        JSONObject profile = session.optJSONObject("profile");
        // Either value is null when the page leaves it out; the session is still stored.
        UserSessionHolder.set(
                profile != null && profile.has("name") ? profile.getString("name") : null,
                session.has("accessToken") ? session.getString("accessToken") : null
        );
        callback.success();
    }
}
