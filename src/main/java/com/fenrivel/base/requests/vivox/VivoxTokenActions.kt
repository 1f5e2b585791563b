package com.fenrivel.base.requests.vivox

/** The voice-token request's action, as the game server's token endpoint takes it. */
enum class VivoxTokenActions(val value: String) {
    /**
     * The server receives value, not the constant's name.
     */
    LOGIN("login"),
    JOIN("join"),
    JOIN_MUTED("join_muted"),
    MUTE("mute"),
    KICK("kick"),
}
