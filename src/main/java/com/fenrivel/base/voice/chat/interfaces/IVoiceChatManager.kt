/*
 * Commands the web layer issues to voice chat. Most take one raw argument string and may throw
 * JSONException, while leave and handlePause take none.
 */
package com.fenrivel.base.voice.chat.interfaces

import org.json.JSONException

interface IVoiceChatManager {
    @Throws(JSONException::class)
    fun join(args: String)
    fun leave()
    @Throws(JSONException::class)
    fun toggleMic(args: String)
    @Throws(JSONException::class)
    fun toggleSound(args: String)
    @Throws(JSONException::class)
    fun mute(args: String)
    @Throws(JSONException::class)
    fun kick(args: String)
    fun handlePause()
}
