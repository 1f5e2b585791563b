/*
 * Runs a voice-chat session as a state machine. JSON command strings (join, leave, kick, mute,
 * toggleMic, toggleSound) change `currentState` by passing VivoxEvent values to `consumeEvent`.
 * Each assignment triggers `renderState`, which either calls the matching VivoxModule operation or
 * sends the next event at once. VivoxModule reports results through the IVivoxClient callbacks;
 * these set the connected, loggedIn and joined flags and send further events. Login, join, kick
 * and moderator mute each fetch a token through getToken first, and failures reach the host as
 * VivoxError values through `delegate.error`.
 */
package com.fenrivel.base.voice.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.fenrivel.base.requests.api.RetrofitClient
import com.fenrivel.base.requests.vivox.VivoxTokenActions
import com.fenrivel.base.voice.chat.interfaces.IVivoxClient
import com.fenrivel.base.voice.chat.interfaces.IVivoxClientDelegate
import com.fenrivel.base.voice.chat.statemachine.ConnectedState
import com.fenrivel.base.voice.chat.statemachine.ConnectingState
import com.fenrivel.base.voice.chat.statemachine.DesyncState
import com.fenrivel.base.voice.chat.statemachine.IdleState
import com.fenrivel.base.voice.chat.statemachine.InitializedState
import com.fenrivel.base.voice.chat.statemachine.JoinedState
import com.fenrivel.base.voice.chat.statemachine.JoiningState
import com.fenrivel.base.voice.chat.statemachine.LoggedInState
import com.fenrivel.base.voice.chat.statemachine.LoggingInState
import com.fenrivel.base.voice.chat.statemachine.VivoxEvent
import com.fenrivel.base.voice.chat.statemachine.VivoxState
import com.fenrivel.utils.helpers.PermissionDialog
import com.fenrivel.utils.helpers.SettingsManager
import com.vivox.sdk.JniHelpers
import logging.Logger2
import kotlin.properties.Delegates
import org.json.JSONObject
import rebus.permissionutils.PermissionEnum
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import resources.R
import callbacks.TokenCallback
import session.UserSessionHolder
import responses.TokenResponse
import permissions.AppSettingsOpener
import permissions.PermissionRequest

/**
 * The activity is used to start permission requests and to check `isFinishing` for dialogs. The
 * context is used for logging, string resources, permission checks and opening app settings. The
 * delegate receives every participant event and every error.
 */
class VivoxClient(
    var activity: Activity,
    var context: Context,
    var delegate: IVivoxClientDelegate
) : IVivoxClient {
     var TAG = "VivoxClient"
    //API Fields
     var channelName = ""
     /**
      * Records the last participant id passed to handleMute. onUserMuteForMe reports a failure
      * against this id rather than the id in its callback, so after overlapping mute requests the
      * error names the latest target.
      */
     var mutedUser = ""
     /**
      * apiKey, domain and issuer are filled from SettingsManager in init. issuer and domain are
      * built into every account, channel and participant URI below.
      */
     var apiKey = ""
     var domain = ""
     var issuer = ""
    /**
     * Both are fixed handles that are only passed to VivoxModule.initSDK.
     */
    private val connector = "c1"
    private val sessionGroupHandler = "sg1"
    /**
     * These flags are set and cleared only by the module callbacks, never by renderState.
     * DesyncState reads them to pick the success event that matches the furthest step the module
     * has confirmed.
     */
    var connected = false
    var joined = false
    var loggedIn = false
    /**
     * The local user's mute choice from join. It selects the JOIN_MUTED token in handleJoin and
     * makes onParticipantSpeaking mute the local user again if they are heard.
     */
    var muted = false

    //State machine
    var currentState: VivoxState by Delegates.observable(
        initialValue = IdleState()
    ) { _, oldState, newState ->
        renderState(newState, oldState)
    }

    /**
     * The settings are read before the first event because rendering InitializedState from Idle
     * calls initSDK with apiKey, issuer and domain. JniHelpers.init also runs before that event,
     * so it runs before any VivoxModule call made from here.
     */
    init {
        apiKey = SettingsManager.getInstance().getVivoxApi()
        domain = SettingsManager.getInstance().getVivoxDomain()
        issuer = SettingsManager.getInstance().getVivoxIssuer()

        JniHelpers.init(context, null, arrayOf("flavourmodule"))


        //Start State Machine
        currentState = currentState.consumeEvent(
            VivoxEvent.Initialize()
        )
    }

    /***
     * SERVICE METHODS
     */
    private fun askMicPermission() {
        // The permission result arrives later in the onResult lambda. A grant sends Connect, the
        // same event join sends when permission is already held. A denial sends Leave and reports
        // joinFailed before any dialog is shown.
        val permissionRequest =
            PermissionRequest.instance().permission(PermissionEnum.RECORD_AUDIO).onResult {
                    permissionsGiven: Boolean, neverAskAgainSelected: Boolean ->
                if (permissionsGiven) {
                    Logger2.log(context, "Record audio permission allowed", true)
                    currentState = currentState.consumeEvent(VivoxEvent.Connect())
                } else {
                    currentState = currentState.consumeEvent(VivoxEvent.Leave())
                    delegate.error(VivoxError.joinFailed)
                    // The user sees a dialog only when neverAskAgainSelected is set. Its confirm
                    // button opens this app's settings page and its cancel button only logs.
                    // Without that flag, the denial is only logged.
                    if (!neverAskAgainSelected) {
                        Logger2.log(context, "Record audio permission denied", true)
                    } else {
                        PermissionDialog.show(
                            context.getString(R.string.denied_mic_title),
                            context.getString(R.string.denied_mic_message),
                            context.getString(R.string.ok),
                            {
                                Logger2.log(
                                    context,
                                    "Opened app settings for permissions",
                                    true
                                )
                                AppSettingsOpener.open(context, context.packageName)
                            },
                            context.getString(R.string.cancel),
                            {
                                Logger2.log(
                                    context,
                                    "Record audio permission denied forever",
                                    true
                                )
                            },
                            context,
                            activity.isFinishing
                        )
                    }
                }

            }
        // The request above is only built; nothing is asked until start runs against the activity.
        permissionRequest.start(activity)
    }

    private fun checkMicPermission(): Boolean {
        // True only when RECORD_AUDIO is already granted. It is checked before joining, right
        // after a successful join, and for every participant-added event.
        return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Calls either `completion.complete` with a token or `completion.failed` with an error body
     * and a status code. Every caller in this class passes mockAPI false, so tokens come from the
     * RetrofitClient request.
     */
    private fun getToken(
        mockAPI: Boolean,
        action: String,
        channelName: String?,
        userId: String?,
        completion: TokenCallback
    ) {
        // The action string is matched against VivoxTokenActions values. The debug tokens are
        // built from fromUri and channelUri instead of the channelName argument; only the mute
        // token also takes the raw userId.
        if (mockAPI) {
            if (action == VivoxTokenActions.LOGIN.value) {
                completion.complete(VivoxNativeCaller().getDebugLoginToken(fromUri))
            } else if (action == VivoxTokenActions.JOIN.value) {
                completion.complete(
                    VivoxNativeCaller().getDebugJoinToken(
                        fromUri,
                        channelUri
                    )
                )
            } else if (action == VivoxTokenActions.JOIN_MUTED.value) {
                completion.complete(
                    VivoxNativeCaller().getDebugJoinMutedToken(
                        fromUri,
                        channelUri
                    )
                )
            } else if (action == VivoxTokenActions.MUTE.value) {
                completion.complete(
                    VivoxNativeCaller().getDebugMuteToken(
                        fromUri,
                        channelUri,
                        userId
                    )
                )
            }
        } else {
            // The call is enqueued, so the callbacks run later, after this method has returned.
            // The session access token and action are sent with it. channelName and userId may be
            // null: login passes both as null, and kick passes a null channel.
            RetrofitClient.api().token(UserSessionHolder.accessToken(), action, channelName, userId).enqueue(
                object : Callback<TokenResponse> {
                    override fun onResponse(
                        call: Call<TokenResponse>,
                        response: Response<TokenResponse>
                    ) {
                        Logger2.log(
                            context,
                            "Success generating token. Action: $action Response: ${response.isSuccessful}",
                            true
                        )
                        // A successful response with no body still calls complete(null). Every
                        // handler here wraps its module call in `token?.let`, so a null token
                        // makes no module call and sends no event.
                        if (response.isSuccessful) {
                            completion.complete(response.body()?.token())
                        } else {
                            // For a non-2xx status, the raw error body text (or an empty string if
                            // there is none) and the HTTP status code are passed on.
                            completion.failed(response.errorBody()?.string() ?: "", response.code())
                        }
                    }

                    override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                        Logger2.log(
                            context,
                            "Failed generating token. Action: $action Error: ${t.message}",
                            true
                        )
                        // Transport failures report 404 so callers see a status code even without
                        // an HTTP response. The callbacks declare errorBody as non-null String.
                        completion.failed(t.message ?: "", 404)
                    }

                })

        }
    }

    /**
     * The join itself succeeds or fails later, in didJoin; this method only obtains the token and
     * starts VivoxModule.join. A failure to get the token reports joinFailed and sends Leave,
     * which unwinds the state machine from Joining.
     */
    private fun handleJoin() {
        if (muted) {
            getToken(
                false,
                VivoxTokenActions.JOIN_MUTED.value,
                channelName,
                null,
                object : TokenCallback {
                    override fun complete(token: String?) {
                        token?.let {
                            VivoxModule.join(
                                accountName,
                                channelName,
                                fromUri,
                                channelUri,
                                token,
                                muted
                            )
                        }
                    }

                    override fun failed(errorBody: String, statusCode: Int) {
                        delegate.error(VivoxError.joinFailed)
                        currentState = currentState.consumeEvent(
                            VivoxEvent.Leave()
                        )
                    }
                })
            // The return stops the unmuted JOIN request below from also running.
            return
        }

        // Both branches make the same join call; only the token action differs.
        getToken(
            false,
            VivoxTokenActions.JOIN.value,
            channelName,
            null,
            object : TokenCallback {
                override fun complete(token: String?) {
                    token?.let {
                        VivoxModule.join(
                            accountName,
                            channelName,
                            fromUri,
                            channelUri,
                            token,
                            muted
                        )
                    }
                }

                override fun failed(errorBody: String, statusCode: Int) {
                    delegate.error(VivoxError.joinFailed)
                    currentState = currentState.consumeEvent(
                        VivoxEvent.Leave()
                    )
                }
            })

    }

    /**
     * The target is given as a raw id and converted to its SIP form with getParticipantId for the
     * module call. No channel is sent to the token API, but the kick call still gets channelUri
     * and channelName. A token failure only reports kickFailed with the id and does not change
     * state.
     */
    private fun handleKick(id: String) {
        getToken(
            false,
            VivoxTokenActions.KICK.value,
            null,
            id,
            object : TokenCallback {
                override fun complete(token: String?) {
                    token?.let {
                        VivoxModule.kick(
                            accountName,
                            getParticipantId(id),
                            fromUri,
                            channelUri,
                            channelName,
                            token
                        )
                    }
                }

                override fun failed(errorBody: String, statusCode: Int) {
                    delegate.error(VivoxError.kickFailed, id)
                }
            })
    }

    /**
     * When the token request fails, Leave is sent without any delegate error, unlike the join
     * path, which also reports joinFailed.
     */
    private fun handleLogin() {
        getToken(
            false,
            VivoxTokenActions.LOGIN.value,
            null,
            null,
            object : TokenCallback {
                override fun complete(token: String?) {
                    token?.let {
                        VivoxModule.login(
                            accountName,
                            fromUri,
                            token
                        )
                    }
                }

                override fun failed(errorBody: String, statusCode: Int) {
                    currentState = currentState.consumeEvent(
                        VivoxEvent.Leave()
                    )
                }
            })

    }

    /**
     * The muted parameter shadows the muted field, so this sets the target's mute and leaves the
     * local flag unchanged. mutedUser is recorded first so a later onUserMuteForMe failure can
     * name the target.
     */
    private fun handleMute(id: String, muted: Boolean, isModerator: Boolean) {
        mutedUser = id
        // A moderator mute first fetches a MUTE token for this channel and id, then passes
        // isModerator through as true.
        if (isModerator) {
            getToken(
                false,
                VivoxTokenActions.MUTE.value,
                channelName,
                id,
                object : TokenCallback {
                    override fun complete(token: String?) {
                        token?.let {
                            VivoxModule.mute(
                                accountName,
                                getParticipantId(id),
                                muted,
                                fromUri,
                                channelName,
                                channelUri,
                                token,
                                isModerator
                            )
                        }
                    }

                    override fun failed(errorBody: String, statusCode: Int) {
                        delegate.error(VivoxError.muteFailed, id)
                    }
                })

        } else {
            // A non-moderator mute needs no token: it calls the module at once with an empty token
            // and isModerator false.
            VivoxModule.mute(
                accountName,
                getParticipantId(id),
                muted,
                fromUri,
                channelName,
                channelUri,
                "",
                false
            )
        }

    }

    /**
     * accountName and fromUri are blank when the session has no profile name. In that case the
     * join is refused with joinFailed and a Leave event, and no token is requested.
     */
    private fun processJoin() {
        if (!accountName.isBlank() && !fromUri.isBlank() && !channelUri.isBlank()) {
            handleJoin()
        } else {
            delegate.error(VivoxError.joinFailed)
            currentState = currentState.consumeEvent(
                VivoxEvent.Leave()
            )
        }
    }

    /**
     * Login is skipped when there is no session profile name. Leave is then sent with no delegate
     * error.
     */
    private fun processLogin() {
        if (accountName.isBlank() || fromUri.isBlank()) {
            currentState = currentState.consumeEvent(
                VivoxEvent.Leave()
            )
            return
        }
        handleLogin()
    }

    /***
     * GETTERS
     */
    val accountName: String
        get() {
            // Recomputed on every read. Example: issuer "iss" and profile name "u1" give
            // ".iss.u1.". With no session, profile or name, it returns "". Blank checks elsewhere
            // rely on that empty result.
            val currentSession = UserSessionHolder.session()
            return currentSession?.profile()?.name()?.let { "." + issuer + "." + it + "." }
                ?: ""
        }

    val channelUri: String
        get() {
            // Example: issuer "iss", channelName "room" and domain "dom" give
            // "sip:confctl-g-iss.room@dom". Before the first join, channelName is empty and the
            // result is "sip:confctl-g-iss.@dom".
            return "sip:confctl-g-$issuer.$channelName@$domain"
        }

    val fromUri: String
        get() {
            val currentSession = UserSessionHolder.session()
            // Uses the same dotted name as accountName with a "sip:" prefix and "@domain" suffix.
            // Example: "sip:.iss.u1.@dom". It is empty when there is no profile name.
            return currentSession?.profile()?.name()?.let { "sip:." + issuer + "." + it + ".@$domain" }
                ?: ""
        }

    fun getParticipantId(id: String): String {
        // Builds the same shape as fromUri from any id, so getParticipantId(profile name) equals
        // fromUri for the local user.
        return "sip:.$issuer.$id.@$domain"
    }

    /***
     * VIVOX STATE MACHINE
     */
    private fun renderState(state: VivoxState, previousState: VivoxState) {
        // Called by the observable delegate after every assignment to currentState, including an
        // assignment of the same state. Assignments made inside it nest: the inner state renders
        // completely before the outer call returns, so automatic steps such as Connected to Login
        // to Join chain within one original assignment. States that are reached both going forward
        // and going back are split by previousState.
        when (state) {
            is IdleState -> {
                Logger2.log(context, "(VIVOX STATE MACHINE) Current State: Idle", true)
            }
            is InitializedState -> {
                // Coming from Idle means the first start, so initSDK is called. Coming from
                // Connected means teardown, so the connection is dropped. Any other previous state
                // does nothing here.
                when (previousState) {
                    is IdleState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: InitializedState Previous State: Idle.",
                            true
                        )
                        Logger2.log(context, "(VIVOX API) CALL INIT SDK", true)
                        VivoxModule.initSDK(apiKey, issuer, domain, connector, sessionGroupHandler, this)
                    }

                    is ConnectedState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: InitializedState Previous State: Connected.",
                            true
                        )
                        Logger2.log(context, "(VIVOX API) CALL DISCONNECT", true)
                        VivoxModule.disconnect()
                    }
                }
            }
            is ConnectingState -> {
                // The outcome arrives in didConnect, which sends either ConnectedSuccess or Leave.
                Logger2.log(context, "(VIVOX STATE MACHINE) Current State: Connecting")
                Logger2.log(context, "(VIVOX API) CALL CONNECT", true)
                VivoxModule.connect()
            }
            is ConnectedState -> {
                // Connected is reached forward from Connecting and from Desync, which both
                // continue to Login. It is reached back from LoggingIn, which sends Leave at once,
                // and from LoggedIn, which logs out.
                when (previousState) {
                    is ConnectingState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: Connected Previous State: Connecting.",
                            true
                        )
                        Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LOGIN EVENT", true)
                        currentState = currentState.consumeEvent(
                            VivoxEvent.Login()
                        )
                    }
                    is LoggingInState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: Connected Previous State: LoggingIn.",
                            true
                        )
                        Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LEAVE EVENT", true)
                        currentState = currentState.consumeEvent(
                            VivoxEvent.Leave()
                        )
                    }
                    is LoggedInState -> {
                        // Logout needs the account name and is skipped without a session. The
                        // Leave that continues the unwind is sent only by a successful didLogout,
                        // so a skipped logout leaves the state here.
                        if (accountName.isNotBlank()) {
                            Logger2.log(
                                context,
                                "(VIVOX STATE MACHINE) Current State: Connected Previous State: LoggedIn.",
                                true
                            )
                            Logger2.log(context, "(VIVOX API) CALL LOGOUT", true)
                            VivoxModule.logout(accountName)
                        }
                    }
                    is DesyncState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: Connected Previous State: Desync.",
                            true
                        )
                        Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LOGIN EVENT", true)
                        currentState = currentState.consumeEvent(
                            VivoxEvent.Login()
                        )
                    }
                }
            }
            is LoggingInState -> {
                // processLogin validates the account name, then requests a LOGIN token; the module
                // result arrives in didLogin.
                Logger2.log(context, "(VIVOX STATE MACHINE) Current State: LoggingInState.", true)
                Logger2.log(context, "(VIVOX API) CALL LOGIN", true)
                processLogin()
            }
            is LoggedInState -> {
                // Forward from LoggingIn and from Desync, the next step is Join. Back from
                // Joining, it logs out. Back from Joined, it leaves the channel.
                when (previousState) {
                    is LoggingInState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: LoggedIn Previous State: LoggingIn.",
                            true
                        )
                        Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - JOIN EVENT", true)
                        currentState = currentState.consumeEvent(
                            VivoxEvent.Join()
                        )
                    }
                    is JoiningState -> {
                        // Moving back from Joining calls logout, not leave. didLogout then sends
                        // the next Leave on success.
                        if (accountName.isNotBlank()) {
                            Logger2.log(
                                context,
                                "(VIVOX STATE MACHINE) Current State: LoggedIn Previous State: Joining.",
                                true
                            )
                            Logger2.log(context, "(VIVOX API) CALL LOGOUT", true)
                            VivoxModule.logout(accountName)
                        }
                    }
                    is JoinedState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: LoggedIn Previous State: Joined. Leave Event...",
                            true
                        )
                        Logger2.log(context, "(VIVOX API) CALL LEAVE", true)
                        // didLeft then clears joined, notifies the delegate, stops polling and
                        // sends Leave, whatever the leave status code.
                        VivoxModule.leave(channelName)
                    }
                    is DesyncState -> {
                        Logger2.log(
                            context,
                            "(VIVOX STATE MACHINE) Current State: LoggedIn Previous State: Desync.",
                            true
                        )
                        Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - JOIN EVENT", true)
                        currentState = currentState.consumeEvent(
                            VivoxEvent.Join()
                        )
                    }
                }
            }
            is JoiningState -> {
                // processJoin checks the URIs, then fetches a join token; the module result
                // arrives in didJoin.
                Logger2.log(context, "(VIVOX STATE MACHINE) Current State: Joining", true)
                Logger2.log(context, "(VIVOX API) CALL JOIN", true)
                processJoin()
            }
            is JoinedState -> {
                Logger2.log(context, "(VIVOX STATE MACHINE) Current State: Joined", true)
            }
            is DesyncState -> {
                Logger2.log(context, "(VIVOX STATE MACHINE) Current State: DesyncState", true)
                // The flags are checked from deepest to shallowest. Example: connected and
                // loggedIn true with joined false sends LoggedInSuccess; rendering LoggedIn from
                // Desync then sends Join. If no flag is set, Initialize is sent.
                currentState = if (joined) {
                    Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - JOINED EVENT", true)
                    currentState.consumeEvent(
                        VivoxEvent.JoinedSuccess()
                    )
                } else if (loggedIn) {
                    Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LOGGED IN EVENT", true)
                    currentState.consumeEvent(
                        VivoxEvent.LoggedInSuccess()
                    )
                } else if (connected) {
                    Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - CONNETED EVENT", true)
                    currentState.consumeEvent(
                        VivoxEvent.ConnectedSuccess()
                    )
                } else {
                    Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - INITIALIZE EVENT", true)
                    currentState.consumeEvent(
                        VivoxEvent.Initialize()
                    )
                }
            }
        }
    }

    /***
     * CLIENT METHODS
     */

    fun join(args: String) {
        // Expects JSON such as {"channel":"room","muted":"true"}, and both keys are required.
        // org.json's JSONObject constructor throws JSONException for malformed text, and this
        // method does not catch it.
        Logger2.log(context, "(VIVOX WEB CLIENT MESSAGE) join", true)

        val obj = JSONObject(args)
        if (obj.has("channel") && obj.has("muted")) {
            channelName = obj.getString("channel")
            // Any value other than "true" (case-insensitive) means unmuted.
            muted = obj.getString("muted").toBoolean()
            // Without mic permission, a muted joiner first sees an explanation dialog whose
            // confirm button asks for permission, and the dialog has no cancel action. An unmuted
            // joiner is asked directly. Either way, Connect is sent only from the permission
            // result.
            if (!checkMicPermission()) {
                if (muted) {
                    PermissionDialog.show(
                        context.getString(R.string.denied_mic_title),
                        context.getString(R.string.denied_mic_passive_message),
                        context.getString(R.string.denied_mic_passive_ok),
                        {
                            askMicPermission()
                        },
                        null,
                        null,
                        context,
                        activity.isFinishing
                    )
                } else {
                    askMicPermission()
                }
            } else {
                // With permission already granted, the state machine starts at once; every later
                // step follows from module callbacks.
                Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - CONNECT EVENT", true)
                currentState = currentState.consumeEvent(
                    VivoxEvent.Connect()
                )
            }

        } else {
            delegate.error(VivoxError.incorrectJoinArguments)
        }
    }

    fun kick(args: String) {
        // Needs an "id" key; the token request and the kick run asynchronously in handleKick, and
        // a failure comes back as kickFailed.
        Logger2.log(context, "Kick message received with args $args", true)
        val obj = JSONObject(args)


        if (obj.has("id")) {
            val id = obj.getString("id")
            handleKick(id)
        } else {
            delegate.error(VivoxError.incorrectKickArguments)
        }
    }

    fun leave() {
        // Sends Leave in any state, including Idle, unlike handlePause below.
        Logger2.log(context, "(VIVOX WEB CLIENT MESSAGE) leave", true)
        currentState = currentState.consumeEvent(VivoxEvent.Leave())
    }

    fun mute(args: String) {
        // "muted" and "moderator" are read with getBoolean, which in org.json accepts JSON
        // booleans and the strings "true"/"false" and throws for anything else. This differs from
        // join, where any value other than "true" means unmuted.
        Logger2.log(context, "Mute message received with args $args", true)
        val obj = JSONObject(args)

        if (obj.has("id") && obj.has("muted") && obj.has("moderator")) {
            val muted = obj.getBoolean("muted")
            val id = obj.getString("id")
            val isModerator = obj.getBoolean("moderator")
            handleMute(id, muted, isModerator)
        } else {
            delegate.error(VivoxError.incorrectMuteArguments)
        }
    }

    fun toggleMic(args: String) {
        // Requires "enabled". The result comes back in onMicToggled, which forwards it to the
        // delegate or reports toggleMicFailed.
        Logger2.log(context, "toggleMic message received with args $args", true)
        val obj = JSONObject(args)

        if (obj.has("enabled")) {
            val enabled = obj.getBoolean("enabled")
            VivoxModule.toggleMic(accountName, enabled)
        } else {
            delegate.error(VivoxError.incorrectToggleMicArguments)
        }
    }

    fun toggleSound(args: String) {
        // Requires "enabled". The result comes back in onSoundToggled, which forwards it to the
        // delegate or reports toggleSoundFailed.
        Logger2.log(context, "toggleSound message received with args $args", true)
        val obj = JSONObject(args)

        if (obj.has("enabled")) {
            val enabled = obj.getBoolean("enabled")
            VivoxModule.toggleSound(accountName, enabled)
        } else {
            delegate.error(VivoxError.incorrectToggleSoundArguments)
        }
    }


    /**
     * Sends a leave event unless the state machine is idle.
     */
    fun handlePause() {
        if (currentState !is IdleState) {
            currentState = currentState.consumeEvent(VivoxEvent.Leave())
        }
    }



    /***
     * CALLBACKS FROM THE VOICE MODULE
     */
    override fun onLog(log: String) {
        Logger2.log(context, log)
    }


    /**
     * Only logs and sends no event, so the state stays InitializedState until join sends Connect.
     * The code handles 1085 as already initialized and returns before the failure check.
     */
    override fun didInitialize(statusCode: Int, statusDescription: String) {
        if (statusCode == 1085) {
            Logger2.log(context, "(VIVOX API) CALLBACK ALREADY INITIALIZED", true)
            return
        }

        if (statusCode != 0) {
            Logger2.log(context, "(VIVOX API) CALLBACK INITIALIZE FAILED", true)
            Logger2.log(
                context,
                "Initialized failed with $statusCode: $statusDescription",
                true
            )
        } else {
            Logger2.log(context, "Initialized successfully", true)
            Logger2.log(context, "(VIVOX API) CALLBACK INITIALIZED", true)
        }
    }

    /**
     * Status 0 and 5006 (logged as already connected) both count as success. connected is set
     * before the event, so any render in the chain, including a Desync one, already sees it. Every
     * other status sends Leave.
     */
    override fun didConnect(statusCode: Int, statusDescription: String) {
        if (statusCode == 0 || statusCode == 5006) {
            if (statusCode == 5006) {
                Logger2.log(context, "(VIVOX API) CALLBACK ALREADY CONNECTED", true)
            }
            connected = true
            Logger2.log(context, "Connected successfully", true)
            currentState = currentState.consumeEvent(
                VivoxEvent.ConnectedSuccess()
            )
            Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - CONNECTED EVENT", true)

        } else {
            Logger2.log(context, "Connecting failed with $statusCode: $statusDescription", true)
            Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LEAVE EVENT", true)
            currentState = currentState.consumeEvent(
                VivoxEvent.Leave()
            )
        }
    }

    /**
     * Status 0 and 5006 count as success. loggedIn is set before LoggedInSuccess, whose render
     * continues straight on to Join. A failed login sends Leave without a delegate error.
     */
    override fun didLogin(statusCode: Int, statusDescription: String) {
        if (statusCode == 0 || statusCode == 5006) {
            if (statusCode == 5006) {
                Logger2.log(context, "(VIVOX API) CALLBACK ALREADY LOGGED IN", true)
            }
            loggedIn = true
            Logger2.log(context, "Logged in successfully", true)
            currentState = currentState.consumeEvent(
                VivoxEvent.LoggedInSuccess()
            )
            Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LOGGED IN EVENT", true)

        } else {
            Logger2.log(context, "Logged in failed", true)
            Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LEAVE EVENT", true)
            currentState = currentState.consumeEvent(
                VivoxEvent.Leave()
            )
        }

    }

    override fun onSessionGroupAdded(statusCode: Int, statusDescription: String) {
        // Only logs a failure; the session group result never changes state.
        if (statusCode != 0) {
            Logger2.log(context, "(VIVOX API) CALLBACK DID SESSION GROUP FAILED", true)
        }

    }

    /**
     * joined is set before JoinedSuccess so that chained renders see it. The delegate hears
     * onParticipantJoined before the mic check, so a user without the permission is reported as
     * joined and then leaves at once.
     */
    override fun didJoin(statusCode: Int, statusDescription: String) {
        if (statusCode == 0 || statusCode == 5006) {
            joined = true

            if (statusCode == 5006) {
                Logger2.log(context, "Already joined", true)
                Logger2.log(context, "(VIVOX API) CALLBACK ALREADY JOINED", true)
            }
            currentState = currentState.consumeEvent(
                VivoxEvent.JoinedSuccess()
            )
            Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - JOINED EVENT", true)

            delegate.onParticipantJoined()

            //Leave again if the microphone permission is missing.
            if (!checkMicPermission()) {
                currentState = currentState.consumeEvent(
                    VivoxEvent.Leave()
                )
            }
        } else {
            Logger2.log(context, "Joining failed $statusCode: $statusDescription", true)
            Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LEAVE EVENT", true)
            currentState = currentState.consumeEvent(
                VivoxEvent.Leave()
            )
            // The error is reported after Leave has been rendered, so the delegate sees the
            // unwound state.
            delegate.error(VivoxError.joinFailed)
        }
    }

    /**
     * A failed logout only logs and the state stays where it is. A successful logout clears
     * loggedIn and sends Leave to continue unwinding toward Initialized.
     */
    override fun didLogout(statusCode: Int, statusDescription: String) {
        if (statusCode != 0) {
            Logger2.log(context, "Logout failed $statusCode: $statusDescription", true)
            Logger2.log(context, "(VIVOX API) CALLBACK DID LOGOUT", true)
        } else {
            loggedIn = false
            Logger2.log(context, "Logged out successfully", true)
            Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LEAVE EVENT", true)
            currentState = currentState.consumeEvent(
                VivoxEvent.Leave()
            )
        }

    }

    /**
     * The cleanup below runs whatever the status code: joined is cleared, the delegate is told,
     * polling stops and Leave is sent.
     */
    override fun didLeft(statusCode: Int, statusDescription: String) {
        if (statusCode != 0) {
            Logger2.log(context, "Leaving failed $statusCode: $statusDescription", true)
            Logger2.log(context, "(VIVOX API) CALLBACK DID LEFT FAILED", true)
        } else
            Logger2.log(context, "Left successfully", true)

        joined = false
        delegate.onParticipantLeft()
        VivoxModule.stopPolling()
        currentState = currentState.consumeEvent(
            VivoxEvent.Leave()
        )
        Logger2.log(context, "(VIVOX STATE MACHINE) TRANSITION - LEAVE EVENT", true)

    }

    /**
     * Disconnect is requested on entering InitializedState, so no event is sent here. Only the
     * connected flag is cleared, and only on success.
     */
    override fun didDisconnect(statusCode: Int, statusDescription: String) {
        if (statusCode != 0) {
            Logger2.log(context, "Disconnect failed $statusCode: $statusDescription", true)
            Logger2.log(context, "(VIVOX API) CALLBACK DID DISCONNECT FAILED", true)
        } else {
            connected = false
            Logger2.log(context, "Disconnect successfully", true)
            Logger2.log(context, "(VIVOX API) CALLBACK DID DISCONNECT", true)
        }

    }

    /**
     * Empty; logout results are handled in didLogout.
     */
    override fun onLogout(statusCode: Int, statusDescription: String) {
    }

    override fun onParticipantAdded(userId: String) {
        // Tells the delegate whether the local app holds mic permission along with each added
        // participant.
        delegate.onParticipantAdded(userId, checkMicPermission())
    }

    override fun onParticipantRemoved(userId: String, reason: String) {
        delegate.onParticipantRemoved(userId, reason)
    }

    override fun onParticipantMuted(userId: String, muted: Boolean, reason: String) {
        delegate.onParticipantMuted(userId, muted, reason)
    }

    /**
     * The event is always forwarded first. The check below then compares the raw profile name with
     * the reported userId, so it matches only when the module reports ids in that form.
     */
    override fun onParticipantSpeaking(userId: String) {
        delegate.onParticipantSpeaking(userId)

        //If the local user speaks while muted, mute them again with a moderator token.
        val currentSession = UserSessionHolder.session()
        // Without a session profile name, there is nothing to compare and the method stops after
        // forwarding.
        val name = currentSession?.profile()?.name() ?: return

        if (name == userId && muted) {
            Logger2.log(
                context,
                "Speaking event received but participant should be muted. Moderator muting... ",
                true
            )
            // Uses the local muted field, which is true here, and passes isModerator true, so a
            // MUTE token is requested for the local user's own name.
            getToken(
                false,
                VivoxTokenActions.MUTE.value,
                channelName,
                userId,
                object : TokenCallback {
                    override fun complete(token: String?) {
                        token?.let {
                            VivoxModule.mute(
                                accountName,
                                getParticipantId(userId),
                                muted,
                                fromUri,
                                channelName,
                                channelUri,
                                token,
                                true
                            )
                        }
                    }

                    //Fall back to turning off the local microphone.
                    override fun failed(errorBody: String, statusCode: Int) {
                        Logger2.log(
                            context,
                            "Moderator mute failed. Toggling off the microphone...$userId",
                            true
                        )
                        VivoxModule.toggleMic(accountName, false)
                    }
                })
        }
    }

    override fun onUserMuteForMe(statusCode: Int, userId: String) {
        // Success is silent. A failure is reported against mutedUser, the last id given to
        // handleMute, not against the userId in this callback.
        if (statusCode != 0) {
            delegate.error(VivoxError.muteFailed, mutedUser)
        }
    }

    override fun onMicToggled(statusCode: Int, userId: String, enabled: Boolean) {
        // Status 0 forwards the new mic state to the delegate. Any other status logs the code and
        // reports toggleMicFailed.
        if (statusCode == 0) {
            delegate.onMicToggled(enabled)
        } else {
            Logger2.log(context, "onMicToggled failed with error $statusCode", true)
            delegate.error(VivoxError.toggleMicFailed)
        }
    }

    override fun onSoundToggled(statusCode: Int, userId: String, enabled: Boolean) {
        // Status 0 forwards the new sound state to the delegate. Any other status logs the code
        // and reports toggleSoundFailed.
        if (statusCode == 0) {
            delegate.onSoundToggled(enabled)
        } else {
            Logger2.log(context, "onSoundToggled failed with error $statusCode", true)
            delegate.error(VivoxError.toggleSoundFailed)
        }
    }
}
