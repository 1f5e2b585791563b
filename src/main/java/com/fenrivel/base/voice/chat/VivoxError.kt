/*
 * Voice chat failures, each with a numeric code and a text for the page: codes 1 to 5 mean an
 * operation failed, and codes 10 to 14 mean a call lacked arguments.
 */
package com.fenrivel.base.voice.chat

/** Voice chat failures reported to the page in the vivoxError window event. */
enum class VivoxError(val code: Int, val description: String) {
    joinFailed(1, "Could not join the voice channel"),
    kickFailed(2, "Could not kick the participant"),
    muteFailed(3, "Could not mute the participant"),
    toggleMicFailed(4, "Could not switch the microphone"),
    toggleSoundFailed(5, "Could not switch the sound"),
    /**
     * Each argument code is its operation's code plus 9: join 1 pairs with 10, and toggleSound 5
     * with 14.
     */
    incorrectJoinArguments(10, "join needs a channel and muted"),
    incorrectKickArguments(11, "kick needs an id"),
    incorrectMuteArguments(12, "mute needs an id, muted and moderator"),
    incorrectToggleMicArguments(13, "toggleMic needs enabled"),
    incorrectToggleSoundArguments(14, "toggleSound needs enabled"),
}
