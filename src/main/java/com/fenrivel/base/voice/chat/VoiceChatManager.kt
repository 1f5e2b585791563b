/*
 * Bridges a VivoxClient and a Cordova web view in both directions. Calls from the host arrive as
 * raw argument strings and go unchanged to the client. The client's callbacks land in an anonymous
 * IVivoxClientDelegate, which packs each one into a JSONObject and sends it through
 * WindowEventSender under a matching WindowEvent name. The client is created once with the manager
 * and keeps that delegate for its whole life, so every callback goes through this one route.
 */
package com.fenrivel.base.voice.chat

import events.WindowEventSender
import android.app.Activity
import android.content.Context
import com.fenrivel.base.bridge.WindowEvent
import com.fenrivel.base.voice.chat.interfaces.IVivoxClientDelegate
import com.fenrivel.base.voice.chat.interfaces.IVoiceChatManager
import logging.Logger2
import org.apache.cordova.CordovaWebView
import org.json.JSONException
import org.json.JSONObject

class VoiceChatManager(var activity: Activity, var context: Context, var appView: CordovaWebView?) : IVoiceChatManager {
	var TAG = "VoiceChatManager"
	/**
	 * The delegate reads appView through the enclosing instance at each callback, so assigning a
	 * new appView redirects later events without rebuilding the client.
	 */
	private val vivoxClient: VivoxClient = VivoxClient(activity, context, object : IVivoxClientDelegate {
		override fun error(error: VivoxError, userId: String?) {
			val event = JSONObject()
			Logger2.log(activity, "Vivox error: ${error.code} ${error.description} user id ${userId}")
			try {
				event.put("code", error.code)
				event.put("description", error.description)
				// Android's JSONObject.put removes the key when the value is null, so a null
				// userId yields an event with only code and description.
				event.put("targetUserId", userId)
				WindowEventSender.send(appView, WindowEvent.vivoxError, event)
			} catch (e: JSONException) {
				// A JSONException here drops the event, though the error was already logged above.
				e.printStackTrace()
			}
		}

		override fun onMicToggled(enabled: Boolean) {
			val event = JSONObject()
			try {
				event.put("enabled", enabled)
				WindowEventSender.send(appView, WindowEvent.vivoxLocalMicToggled, event)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		override fun onParticipantAdded(userId: String, micEnabled: Boolean) {
			val event = JSONObject()
			try {
				event.put("id", userId)
				event.put("micEnabled", micEnabled)
				WindowEventSender.send(appView, WindowEvent.vivoxParticipantAdded, event)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		// Joined and left events carry no fields, so an empty object is sent and no JSONException
		// can arise.
		override fun onParticipantJoined() {
			val event = JSONObject()
			WindowEventSender.send(appView, WindowEvent.vivoxParticipantJoined, event)
		}

		override fun onParticipantLeft() {
			val event = JSONObject()
			WindowEventSender.send(appView, WindowEvent.vivoxParticipantLeft, event)
		}

		override fun onParticipantMuted(userId: String, muted: Boolean, reason: String) {
			val event = JSONObject()
			try {
				event.put("id", userId)
				event.put("muted", muted)
				event.put("reason", reason)
				WindowEventSender.send(appView, WindowEvent.vivoxParticipantMuted, event)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		override fun onParticipantRemoved(userId: String, reason: String) {
			val event = JSONObject()
			try {
				event.put("id", userId)
				event.put("reason", reason)
				WindowEventSender.send(appView, WindowEvent.vivoxParticipantRemoved, event)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		override fun onParticipantSpeaking(userId: String) {
			val event = JSONObject()
			try {
				event.put("id", userId)
				WindowEventSender.send(appView, WindowEvent.vivoxParticipantSpeaking, event)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		override fun onSoundToggled(enabled: Boolean) {
			val event = JSONObject()
			try {
				event.put("enabled", enabled)
				WindowEventSender.send(appView, WindowEvent.vivoxLocalSoundToggled, event)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}
	})

	@Throws(JSONException::class)
	override fun join(args: String) {
		vivoxClient.join(args)
	}

	override fun leave() {
		vivoxClient.leave()
	}

	@Throws(JSONException::class)
	override fun toggleMic(args: String) {
		vivoxClient.toggleMic(args)
	}

	@Throws(JSONException::class)
	override fun toggleSound(args: String) {
		vivoxClient.toggleSound(args)
	}

	@Throws(JSONException::class)
	override fun mute(args: String) {
		vivoxClient.mute(args)
	}

	@Throws(JSONException::class)
	override fun kick(args: String) {
		vivoxClient.kick(args)
	}

	override fun handlePause() {
		vivoxClient.handlePause()
	}
}
