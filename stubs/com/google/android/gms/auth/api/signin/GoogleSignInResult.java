// Stand-in for Google sign-in's result (com.google.android.gms.auth.api.signin.GoogleSignInResult).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        // Only the code SUCCESS counts here; Google's Status.isSuccess also accepts SUCCESS_CACHE.
        return account != null && status.getStatusCode() == CommonStatusCodes.SUCCESS;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }
}
