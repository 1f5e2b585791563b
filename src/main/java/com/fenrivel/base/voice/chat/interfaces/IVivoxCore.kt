package com.fenrivel.base.voice.chat.interfaces

/**
 * Core voice operations, from SDK init and login through channel join, moderation and polling.
 */
interface IVivoxCore {
    fun initSDK(server: String, applicationId: String, serverKey: String, salt: String, apiEndpoint: String, client: IVivoxClient)
    fun login(userId: String, displayName: String, token: String = "")
    fun logout(userId: String)
    /**
     * userList defaults to empty; mute is required and has no default.
     */
    fun join(userId: String, channelId: String, displayName: String, token: String, userList: String = "", mute: Boolean)
    fun leave(channelId: String)
    fun toggleMic(userId: String, mic: Boolean)
    fun toggleSound(userId: String, sound: Boolean)
    fun getErrorCodeDescription(errorCode: Int): String
    fun kick(userId: String, channelId: String, displayName: String, token: String, userList: String, reason: String = "")
    /**
     * force defaults to false and reason to empty, so a plain call is an unforced mute with no
     * reason.
     */
    fun mute(userId: String, channelId: String, muted: Boolean, targetId: String, token: String, userList: String, reason: String = "", force: Boolean = false)
    fun stopPolling()
    fun startPolling()
    fun disconnect()
    fun connect()
    fun uninitialize()
}
