// Stand-in for the Tamatem partner's login SDK (its package and API are not in the code; named here
// com.tamatem.auth.TamatemAuth): the partner's login page cannot be reached, so logging in answers at
// once the way the page would, by opening the app's redirect URI with ?code=<code>, or ?error=<reason>
// when a test made the next login cancel or fail.
package com.tamatem.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class TamatemAuth {
    private static String nextError;

    /** Test hook: the user cancels the next login (?error=access_denied). */
    public static void cancelNext() {
        nextError = "access_denied";
    }

    /** Test hook: the next login fails with this OAuth error code. */
    public static void failNext(String error) {
        nextError = error;
    }

    public static void login(Activity activity, String clientId, String redirectUri) {
        Uri.Builder answer = Uri.parse(redirectUri).buildUpon();
        if (nextError != null) {
            answer.appendQueryParameter("error", nextError);
        } else {
            answer.appendQueryParameter("code", UUID.nameUUIDFromBytes((clientId + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8)).toString());
        }
        nextError = null;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, answer.build()).setPackage(activity.getPackageName()));
    }
}
