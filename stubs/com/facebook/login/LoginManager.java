// Stand-in for Facebook Login (com.facebook.login.LoginManager): logging in opens the stand-in login
// screen for a result, and its answer reaches the registered callback through the CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public final class LoginManager {
    /** The request code of the login screen. */
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
            } else if (data.hasExtra(StandInLoginActivity.EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(StandInLoginActivity.EXTRA_ERROR)));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra(StandInLoginActivity.EXTRA_TOKEN),
                        data.getStringExtra(StandInLoginActivity.EXTRA_USER_ID),
                        new HashSet<>(data.getStringArrayListExtra(StandInLoginActivity.EXTRA_PERMISSIONS)));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, StandInLoginActivity.class)
                .putStringArrayListExtra(StandInLoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
