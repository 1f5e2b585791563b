// Stand-in for Google sign-in's entry point (com.google.android.gms.auth.api.Auth): only the
// result reader that the app's Google sign-in wrapper calls.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
