// Stand-in for Google sign-in's client (com.google.android.gms.auth.api.signin.GoogleSignInClient):
// its sign-in intent opens the stand-in sign-in screen with the options it was given.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, StandInScreenActivity.class)
                .putExtra(StandInScreenActivity.EXTRA_SCREEN, "signIn")
                .putExtra(StandInScreenActivity.EXTRA_REQUEST_EMAIL, options.email)
                .putExtra(StandInScreenActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    /**
     * This clears the account at once and returns nothing; Google's client returns a Task that
     * completes later.
     */
    public void signOut() {
        GoogleSignIn.signedIn = null;
    }
}
