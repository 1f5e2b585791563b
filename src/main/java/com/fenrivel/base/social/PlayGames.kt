/*
 * Wraps one GoogleApiClient for the Games API. init builds it, with this object listening for
 * connection and failure. signIn sets a flag and connects. If that connection fails with a
 * resolution while the flag is set, the sign-in screen opens for result with code 2002. A
 * successful connection clears the flag. The companion's shared instance is what getInstance
 * returns.
 */
package com.fenrivel.base.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.games.Games
import logging.Logger2

/**
 * Play Games Services. UIActivity connects on start and handles the results: 2002 (sign-in, then
 * connect), 2003 and 2004 (achievements and leaderboards, disconnect when a reconnect is required).
 */
class PlayGames : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null until init. connect and disconnect then do nothing, while both intent methods throw.
     */
    private var client: GoogleApiClient? = null
    private var activity: Activity? = null
    /**
     * Marks a sign-in the user asked for, so a plain connect that fails only logs.
     */
    private var signInRequested = false

    fun init(context: Context, activity: Activity) {
        this.activity = activity
        client = GoogleApiClient.Builder(context)
            .addApi(Games.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
    }

    fun connect() {
        client?.connect()
    }

    fun disconnect() {
        client?.disconnect()
    }

    /** Connects, and opens the sign-in screen (2002) if the player is not signed in. */
    fun signIn() {
        signInRequested = true
        connect()
    }

    /**
     * Also false before init, when there is no client.
     */
    fun isConnected(): Boolean = client?.isConnected == true

    fun achievementsIntent(): Intent = Games.Achievements.getAchievementsIntent(client!!)

    fun leaderboardsIntent(): Intent = Games.Leaderboards.getAllLeaderboardsIntent(client!!)

    override fun onConnected(connectionHint: Bundle?) {
        signInRequested = false
        Logger2.log(this, "GPGS connected")
    }

    override fun onConnectionSuspended(cause: Int) {
        Logger2.log(this, "GPGS connection suspended: $cause")
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Logger2.log(this, "GPGS connection failed: " + result.errorCode)
        if (signInRequested && result.hasResolution()) {
            // Cleared before the resolution starts, so a second failure does not open the sign-in
            // screen again.
            signInRequested = false
            result.startResolutionForResult(activity!!, SIGN_IN_REQUEST_CODE)
        }
    }

    companion object {
        const val SIGN_IN_REQUEST_CODE = 2002
        const val ACHIEVEMENTS_REQUEST_CODE = 2003
        const val LEADERBOARDS_REQUEST_CODE = 2004

        private val shared = PlayGames()

        fun getInstance(): PlayGames = shared
    }
}
