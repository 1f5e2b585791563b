// Stand-in for Facebook's login screen: it finishes at once, granting the permissions asked for to
// a user made from the app, unless a test made the next login cancel or fail.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInLoginActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "standin.permissions";
    static final String EXTRA_TOKEN = "standin.token";
    static final String EXTRA_USER_ID = "standin.userId";
    static final String EXTRA_ERROR = "standin.error";

    private static boolean cancelNext;
    private static String failNext;

    /** Test hook: the next login is cancelled by the user. */
    public static void cancelNext() {
        cancelNext = true;
    }

    /** Test hook: the next login fails with this message. */
    public static void failNext(String message) {
        failNext = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        if (cancelNext) {
            setResult(RESULT_CANCELED);
        } else if (failNext != null) {
            setResult(RESULT_OK, data.putExtra(EXTRA_ERROR, failNext));
        } else {
            // Every login here gets the same user id, derived from the package name, plus a fresh
            // token; Facebook returns the signed-in user's own id.
            String userId = Long.toString(UUID.nameUUIDFromBytes(getPackageName().getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits() & Long.MAX_VALUE);
            setResult(RESULT_OK, data.putExtra(EXTRA_USER_ID, userId)
                    .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""))
                    .putStringArrayListExtra(EXTRA_PERMISSIONS, getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)));
        }
        cancelNext = false;
        failNext = null;
        finish();
    }
}
