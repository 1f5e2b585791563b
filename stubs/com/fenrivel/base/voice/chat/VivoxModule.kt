// Stand-in for the native voice SDK's bridge (the SDK is not served): plays the voice service.
// It keeps the session (initialised, connected, logged-in account, joined channel and its
// members, mic and sound) and answers each call through the IVivoxClient given to initSDK,
// posted to the main looper: 0 done, 5006 already done, 1085 already initialised, FAILED.
package com.fenrivel.base.voice.chat

import android.os.Handler
import android.os.Looper
import com.fenrivel.base.voice.chat.interfaces.IVivoxClient
import com.fenrivel.base.voice.chat.interfaces.IVivoxCore

object VivoxModule : IVivoxCore {
    const val OK = 0
    const val ALREADY_DONE = 5006
    const val ALREADY_INITIALIZED = 1085
    const val FAILED = 1001

    private var client: IVivoxClient? = null
    private var issuer = ""
    private var domain = ""
    var initialized = false
        private set
    var connected = false
        private set
    var account: String? = null
        private set
    var channel: String? = null
        private set
    val members = LinkedHashSet<String>()
    private val mutedForMe = HashSet<String>()
    var mic = true
        private set
    var sound = true
        private set

    private fun answer(call: IVivoxClient.() -> Unit) {
        val target = client ?: return
        Handler(Looper.getMainLooper()).post { target.call() }
    }

    /** A token from the game server is "action:channel:user"; it only opens its own action. */
    private fun tokenFor(token: String, vararg actions: String) = token.substringBefore(':') in actions

    private fun nameOf(accountName: String) = accountName.removePrefix(".$issuer.").removeSuffix(".")

    private fun nameOfUri(uri: String) = uri.removePrefix("sip:.$issuer.").removeSuffix(".@$domain")

    override fun initSDK(server: String, issuer: String, domain: String, connector: String, sessionGroup: String, client: IVivoxClient) {
        this.client = client
        if (initialized) {
            answer { didInitialize(ALREADY_INITIALIZED, getErrorCodeDescription(ALREADY_INITIALIZED)) }
            return
        }
        this.issuer = issuer
        this.domain = domain
        initialized = true
        answer { didInitialize(OK, "") }
    }

    override fun connect() {
        val code = when {
            !initialized -> FAILED
            connected -> ALREADY_DONE
            else -> OK.also { connected = true }
        }
        answer { didConnect(code, getErrorCodeDescription(code)) }
    }

    override fun login(accountName: String, fromUri: String, token: String) {
        val code = when {
            !connected || !tokenFor(token, "login") -> FAILED
            account == accountName -> ALREADY_DONE
            else -> OK.also { account = accountName }
        }
        answer { didLogin(code, getErrorCodeDescription(code)) }
    }

    /** Logging out an account that is not logged in is done already, and answers 0. */
    override fun logout(userId: String) {
        if (account == userId) {
            account = null
            leaveChannel()
        }
        answer { didLogout(OK, "") }
        answer { onLogout(OK, "") }
    }

    override fun join(accountName: String, channelName: String, fromUri: String, channelUri: String, token: String, muted: Boolean) {
        val code = when {
            account != accountName || !tokenFor(token, "join", "join_muted") -> FAILED
            channel == channelName -> ALREADY_DONE
            else -> OK
        }
        if (code == OK) {
            channel = channelName
            members.add(nameOf(accountName))
            mic = !muted
            answer { onSessionGroupAdded(OK, "") }
        }
        answer { didJoin(code, getErrorCodeDescription(code)) }
        if (code == OK) {
            for (member in members.toList()) answer { onParticipantAdded(member) }
        }
    }

    override fun leave(channelId: String) {
        val code = if (channel == channelId) OK.also { leaveChannel() } else FAILED
        answer { didLeft(code, getErrorCodeDescription(code)) }
    }

    private fun leaveChannel() {
        channel = null
        members.clear()
        mutedForMe.clear()
    }

    override fun toggleMic(userId: String, mic: Boolean) {
        val code = if (account == userId) OK.also { this.mic = mic } else FAILED
        answer { onMicToggled(code, nameOf(userId), mic) }
    }

    override fun toggleSound(userId: String, sound: Boolean) {
        val code = if (account == userId) OK.also { this.sound = sound } else FAILED
        answer { onSoundToggled(code, nameOf(userId), sound) }
    }

    override fun getErrorCodeDescription(errorCode: Int): String = when (errorCode) {
        OK -> ""
        ALREADY_DONE -> "Already done"
        ALREADY_INITIALIZED -> "Already initialized"
        else -> "Request failed"
    }

    override fun kick(accountName: String, participantUri: String, fromUri: String, channelUri: String, channelName: String, token: String) {
        val target = nameOfUri(participantUri)
        if (account != accountName || channel != channelName || !tokenFor(token, "kick") || !members.remove(target)) {
            answer { onLog("Kick of $target failed") }
            return
        }
        answer { onParticipantRemoved(target, "kicked") }
    }

    /** A moderator mutes the participant for everyone with a server token, anyone else only for themselves. */
    override fun mute(accountName: String, participantUri: String, muted: Boolean, fromUri: String, channelName: String, channelUri: String, token: String, moderator: Boolean) {
        val target = nameOfUri(participantUri)
        val member = account == accountName && channel == channelName && target in members
        if (moderator && member && tokenFor(token, "mute")) {
            answer { onParticipantMuted(target, muted, "moderator") }
            return
        }
        val code = if (!moderator && member) OK else FAILED
        if (code == OK) {
            if (muted) mutedForMe.add(target) else mutedForMe.remove(target)
        }
        answer { onUserMuteForMe(code, participantUri) }
    }

    /** Polling is the native SDK's way to deliver answers; here they are posted at once. */
    override fun stopPolling() {
    }

    override fun startPolling() {
    }

    override fun disconnect() {
        connected = false
        account = null
        leaveChannel()
        answer { didDisconnect(OK, "") }
    }

    /** Ends the service's session at once; the client is no longer answered. */
    override fun uninitialize() {
        connected = false
        account = null
        leaveChannel()
        initialized = false
        client = null
    }

    /** Another participant joins the channel (for tests). */
    fun participantJoins(name: String) {
        if (channel != null && members.add(name)) answer { onParticipantAdded(name) }
    }

    /** A participant speaks in the channel (for tests). */
    fun participantSpeaks(name: String) {
        if (name in members) answer { onParticipantSpeaking(name) }
    }

    /** Another participant leaves the channel (for tests). */
    fun participantLeaves(name: String) {
        if (members.remove(name)) answer { onParticipantRemoved(name, "left") }
    }
}
