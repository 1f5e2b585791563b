package com.fenrivel.base.voice.chat.statemachine

/**
 * A stage of the voice session. consumeEvent answers the next stage; an event a stage does not
 * take is ignored and the stage itself is answered. Leave walks one stage down at a time.
 */
abstract class VivoxState {
    /**
     * Every stage here answers a stage, itself for an event it ignores, so the result can always
     * replace the current one.
     */
    abstract fun consumeEvent(event: VivoxEvent): VivoxState
}

class IdleState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState =
        if (event is VivoxEvent.Initialize) InitializedState() else this
}

class InitializedState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState =
        if (event is VivoxEvent.Connect) ConnectingState() else this
}

/**
 * A Leave while connecting falls back to InitializedState, which then ignores a late
 * ConnectedSuccess.
 */
class ConnectingState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState = when (event) {
        is VivoxEvent.ConnectedSuccess -> ConnectedState()
        is VivoxEvent.Leave -> InitializedState()
        else -> this
    }
}

class ConnectedState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState = when (event) {
        is VivoxEvent.Login -> LoggingInState()
        is VivoxEvent.Leave -> InitializedState()
        else -> this
    }
}

/**
 * A Leave while logging in goes back to ConnectedState, where a late LoggedInSuccess is ignored.
 */
class LoggingInState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState = when (event) {
        is VivoxEvent.LoggedInSuccess -> LoggedInState()
        is VivoxEvent.Leave -> ConnectedState()
        else -> this
    }
}

class LoggedInState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState = when (event) {
        is VivoxEvent.Join -> JoiningState()
        is VivoxEvent.Leave -> ConnectedState()
        else -> this
    }
}

/**
 * A Leave while joining goes back to LoggedInState, where a late JoinedSuccess is ignored.
 */
class JoiningState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState = when (event) {
        is VivoxEvent.JoinedSuccess -> JoinedState()
        is VivoxEvent.Leave -> LoggedInState()
        else -> this
    }
}

/**
 * A Join while joined is ignored, so changing channel takes a Leave and then a Join.
 */
class JoinedState : VivoxState() {
    override fun consumeEvent(event: VivoxEvent): VivoxState =
        if (event is VivoxEvent.Leave) LoggedInState() else this
}

/** Re-enters the furthest stage the SDK reported, through that stage's success event. */
class DesyncState : VivoxState() {
    /**
     * Requests other than Initialize are ignored here. Only a success event or a fresh Initialize
     * leaves this stage.
     */
    override fun consumeEvent(event: VivoxEvent): VivoxState = when (event) {
        is VivoxEvent.Initialize -> InitializedState()
        is VivoxEvent.ConnectedSuccess -> ConnectedState()
        is VivoxEvent.LoggedInSuccess -> LoggedInState()
        is VivoxEvent.JoinedSuccess -> JoinedState()
        else -> this
    }
}
