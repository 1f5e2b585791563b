// Stand-in for the screens of Google Play services (the Google account picker, the Play Games
// achievements and leaderboards): it finishes at once. A sign-in completes with an account made
// from what the app asked for, unless a test made it finish with another result code.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInScreenActivity extends Activity {
    public static final String EXTRA_SCREEN = "standin.screen";
    static final String EXTRA_REQUEST_EMAIL = "standin.requestEmail";
    static final String EXTRA_SERVER_CLIENT_ID = "standin.serverClientId";
    static final String EXTRA_ID = "standin.id";
    static final String EXTRA_EMAIL = "standin.email";
    static final String EXTRA_NAME = "standin.name";
    static final String EXTRA_ID_TOKEN = "standin.idToken";
    static final String EXTRA_STATUS = "standin.status";

    private static int nextResultCode = RESULT_OK;

    /** Test hook: the next screen finishes with this result code (RESULT_CANCELED cancels a sign-in). */
    public static void finishNextWith(int resultCode) {
        nextResultCode = resultCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resultCode = nextResultCode;
        nextResultCode = RESULT_OK;
        Intent data = new Intent();
        if ("signIn".equals(getIntent().getStringExtra(EXTRA_SCREEN))) {
            if (resultCode == RESULT_OK) {
                String id = Long.toString(UUID.nameUUIDFromBytes(getPackageName().getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
                String email = getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? "player" + id + "@stand-in.invalid" : null;
                String audience = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
                // The ID token here is one Base64 JSON part with no header or signature, unlike
                // Google's ID tokens, which are signed JWTs.
                String idToken = audience == null ? null : Base64.encodeToString(
                        ("{\"aud\":\"" + audience + "\",\"sub\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                GoogleSignIn.signedIn = new GoogleSignInAccount(id, email, "Player " + id, idToken);
                data.putExtra(EXTRA_ID, id).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NAME, "Player " + id).putExtra(EXTRA_ID_TOKEN, idToken);
            } else {
                // 12501: the user closed the sign-in; 13: any other failure
                data.putExtra(EXTRA_STATUS, resultCode == RESULT_CANCELED ? 12501 : CommonStatusCodes.ERROR);
            }
        }
        setResult(resultCode, data);
        finish();
    }
}
