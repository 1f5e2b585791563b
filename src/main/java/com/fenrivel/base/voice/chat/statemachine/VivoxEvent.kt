package com.fenrivel.base.voice.chat.statemachine

/** What moves the voice client's state machine: its own requests and the SDK's success answers. */
sealed class VivoxEvent {
    /**
     * The first five events are requests. The Success events complete a pending stage or restore a
     * desynced one.
     */
    class Initialize : VivoxEvent()
    class Connect : VivoxEvent()
    class Login : VivoxEvent()
    class Join : VivoxEvent()
    class Leave : VivoxEvent()
    class ConnectedSuccess : VivoxEvent()
    class LoggedInSuccess : VivoxEvent()
    class JoinedSuccess : VivoxEvent()
}
