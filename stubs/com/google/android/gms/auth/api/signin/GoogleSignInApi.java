// Stand-in for Google sign-in's result reader (com.google.android.gms.auth.api.signin.GoogleSignInApi):
// reads what the stand-in sign-in screen put in its result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * It is a class here, while in Google Play services GoogleSignInApi is an interface.
 */
public final class GoogleSignInApi {

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount account = data.hasExtra(StandInScreenActivity.EXTRA_ID)
                ? new GoogleSignInAccount(data.getStringExtra(StandInScreenActivity.EXTRA_ID),
                        data.getStringExtra(StandInScreenActivity.EXTRA_EMAIL),
                        data.getStringExtra(StandInScreenActivity.EXTRA_NAME),
                        data.getStringExtra(StandInScreenActivity.EXTRA_ID_TOKEN))
                : null;
        return new GoogleSignInResult(account, new Status(data.getIntExtra(StandInScreenActivity.EXTRA_STATUS, CommonStatusCodes.SUCCESS)));
    }
}
