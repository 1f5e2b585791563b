/*
 * Callbacks a Vivox core reports back to its client. Lifecycle steps such as initialize, connect,
 * login, join, leave and logout carry a numeric code and a message, while participant changes
 * carry the user id.
 */
package com.fenrivel.base.voice.chat.interfaces

interface IVivoxClient {
    fun didInitialize(code: Int, message: String)
    fun didConnect(code: Int, message: String)
	fun didDisconnect(code: Int, message: String)
	fun didLogin(code: Int, message: String)
    fun didJoin(code: Int, message: String)
    fun onSessionGroupAdded(code: Int, message: String)
    fun onMicToggled(code: Int, userId: String, enabled: Boolean)
    fun onSoundToggled(code: Int, userId: String, enabled: Boolean)
    fun onUserMuteForMe(code: Int, userId: String)
    fun onParticipantAdded(userId: String)
    fun onParticipantSpeaking(userId: String)
    /**
     * The reason defaults to an empty string for callers using this interface type, and overrides
     * inherit that default.
     */
    fun onParticipantMuted(userId: String, muted: Boolean, reason: String = "")
    fun onParticipantRemoved(userId: String, reason: String = "")
	fun didLogout(code: Int, message: String)
	fun didLeft(code: Int, message: String)
	fun onLogout(code: Int, message: String)
	fun onLog(message: String)
}
