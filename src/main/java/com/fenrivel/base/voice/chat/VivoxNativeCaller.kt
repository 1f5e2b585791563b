package com.fenrivel.base.voice.chat

import com.fenrivel.base.requests.vivox.VivoxTokenActions

/**
 * Debug access tokens made on the device instead of by the game server, in the server's form
 * "action:channel:user".
 */
class VivoxNativeCaller {
    /**
     * A login has no channel, so its token has an empty middle part: "action::user".
     */
    fun getDebugLoginToken(fromUri: String): String? =
        token(VivoxTokenActions.LOGIN, "", fromUri)

    fun getDebugJoinToken(fromUri: String, channelUri: String): String? =
        token(VivoxTokenActions.JOIN, channelUri, fromUri)

    fun getDebugJoinMutedToken(fromUri: String, channelUri: String): String? =
        token(VivoxTokenActions.JOIN_MUTED, channelUri, fromUri)

    /**
     * Without a userId, the token names the caller's own uri.
     */
    fun getDebugMuteToken(fromUri: String, channelUri: String, userId: String?): String? =
        token(VivoxTokenActions.MUTE, channelUri, userId ?: fromUri)

    private fun token(action: VivoxTokenActions, channel: String, user: String) = "${action.value}:$channel:$user"
}
