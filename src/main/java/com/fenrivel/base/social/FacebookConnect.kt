/*
 * Connects Facebook's LoginManager to the page. init registers this object as the login callback.
 * handleCommand starts a login or logs out. The login screen's result goes through
 * onActivityResult into the CallbackManager, which then calls onSuccess, onCancel or onError. The
 * Cordova callback that is waiting is kept in one field from the login request until its result,
 * and is cleared after use.
 */
package com.fenrivel.base.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facebook Login for the page's `facebook` message (`{"action":"login"|"logout"}`); the login screen
 * answers through UIActivity.onActivityResult, which hands every code it does not know to here.
 */
class FacebookConnect : FacebookCallback<LoginResult> {

    /**
     * The same manager must be registered in init and fed in onActivityResult, or results never
     * reach this object.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    private var activity: Activity? = null
    private var callback: CallbackContext? = null

    fun init(context: Context, activity: Activity) {
        this.activity = activity
        LoginManager.getInstance().registerCallback(callbackManager, this)
    }

    fun handleCommand(input: JSONArray, callbackContext: CallbackContext) {
        when (val action = input.getJSONObject(0).getString("action")) {
            "login" -> {
                // Only one waiting login is held. A second login before the first result replaces
                // it, and the first is never answered.
                callback = callbackContext
                // init must run first, or the null activity throws here.
                LoginManager.getInstance().logInWithReadPermissions(activity!!, listOf("public_profile", "email"))
            }
            "logout" -> {
                logout()
                // Logout is answered at once, without waiting for any result.
                callbackContext.success()
            }
            else -> Logger2.log(this, "Unknown facebook action: $action")
        }
    }

    fun logout() {
        LoginManager.getInstance().logOut()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSuccess(result: LoginResult) {
        // The page gets {"userId", "token"} from the new access token.
        callback?.success(JSONObject().put("userId", result.accessToken.userId).put("token", result.accessToken.token))
        callback = null
    }

    override fun onCancel() {
        callback?.error("Facebook login cancelled")
        callback = null
    }

    override fun onError(error: FacebookException) {
        callback?.error("Facebook login failed: " + error.message)
        callback = null
    }
}
