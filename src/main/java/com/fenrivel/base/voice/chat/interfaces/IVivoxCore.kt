package com.fenrivel.base.voice.chat.interfaces

/**
 * Core voice operations, from SDK init and login through channel join, moderation and polling.
 */
interface IVivoxCore {
    fun initSDK(server: String, issuer: String, domain: String, connector: String, sessionGroup: String, client: IVivoxClient)
    fun login(accountName: String, fromUri: String, token: String = "")
    fun logout(userId: String)
    /**
     * token defaults to empty; muted is required and has no default.
     */
    fun join(accountName: String, channelName: String, fromUri: String, channelUri: String, token: String = "", muted: Boolean)
    fun leave(channelId: String)
    fun toggleMic(userId: String, mic: Boolean)
    fun toggleSound(userId: String, sound: Boolean)
    fun getErrorCodeDescription(errorCode: Int): String
    fun kick(accountName: String, participantUri: String, fromUri: String, channelUri: String, channelName: String, token: String = "")
    /**
     * token defaults to empty and moderator to false, so a plain call mutes the participant only
     * for this user.
     */
    fun mute(accountName: String, participantUri: String, muted: Boolean, fromUri: String, channelName: String, channelUri: String, token: String = "", moderator: Boolean = false)
    fun stopPolling()
    fun startPolling()
    fun disconnect()
    fun connect()
    fun uninitialize()
}
