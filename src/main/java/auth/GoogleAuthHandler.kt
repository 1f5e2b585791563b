/*
 * Keeps one sign-in client, the current account and at most one waiting page callback as shared
 * state. init must run before start or handleAction, because both dereference the activity and
 * client with !!. A login with a known account answers at once. Otherwise the callback is parked,
 * the sign-in screen is started, and onActivityResult resolves the callback later. Logout signs
 * out and forgets the account.
 */
package auth

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONObject
import resources.R

/**
 * Google sign-in for the page's `google` message. The sign-in screen answers through
 * UIActivity.onActivityResult with request code 2001.
 */
object GoogleAuthHandler {

    const val REQUEST_CODE = 2001

    private var activity: Activity? = null
    private var client: GoogleSignInClient? = null
    private var account: GoogleSignInAccount? = null
    private var callback: CallbackContext? = null

    fun init(activity: Activity) {
        this.activity = activity
        // Requesting an ID token for the server client id from resources is what lets toJson
        // report idToken.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(activity.getString(R.string.google_server_client_id))
            .build()
        client = GoogleSignIn.getClient(activity, options)
    }

    /** Picks up the account signed in on an earlier run, so that login answers without the screen. */
    fun start() {
        account = GoogleSignIn.getLastSignedInAccount(activity!!)
    }

    fun handleAction(action: String, callbackContext: CallbackContext) {
        when (action) {
            "login" -> {
                val signedIn = account
                if (signedIn != null) {
                    callbackContext.success(toJson(signedIn))
                } else {
                    // Only one callback is kept, so a second login before the result arrives
                    // replaces the first.
                    callback = callbackContext
                    activity!!.startActivityForResult(client!!.signInIntent, REQUEST_CODE)
                }
            }
            "logout" -> {
                client!!.signOut()
                account = null
                callbackContext.success()
            }
            else -> Logger2.log(this, "Unknown google action: $action")
        }
    }

    fun onActivityResult(resultCode: Int, data: Intent?) {
        val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
        // With no waiting callback the parsed result is dropped. Clearing callback before
        // answering means each parked login is answered once.
        val callbackContext = callback ?: return
        callback = null
        if (result != null && result.isSuccess) {
            account = result.signInAccount
            callbackContext.success(toJson(result.signInAccount!!))
        } else {
            Logger2.log(this, "Google sign-in failed, result $resultCode status ${result?.status?.statusCode}")
            // The message carries the sign-in status code, and falls back to resultCode when the
            // result or its status is null.
            callbackContext.error("Google sign-in failed: " + (result?.status?.statusCode ?: resultCode))
        }
    }

    private fun toJson(account: GoogleSignInAccount) = JSONObject()
        .put("id", account.id)
        .put("email", account.email)
        .put("name", account.displayName)
        .put("idToken", account.idToken)
}
