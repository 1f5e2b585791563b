/*
 * Higher-level events a client raises toward its owner, with plain values instead of result codes;
 * VoiceChatManager turns each one into a web view event.
 */
package com.fenrivel.base.voice.chat.interfaces

import com.fenrivel.base.voice.chat.VivoxError

interface IVivoxClientDelegate {
	fun error(error: VivoxError, userId: String? = null)
	fun onMicToggled(enabled: Boolean)
	fun onSoundToggled(enabled: Boolean)
	fun onParticipantAdded(userId: String, micEnabled: Boolean)
	fun onParticipantJoined()
	fun onParticipantSpeaking(userId: String)
	fun onParticipantMuted(userId: String, muted: Boolean, reason: String)
	fun onParticipantRemoved(userId: String, reason: String)
	fun onParticipantLeft()
}
