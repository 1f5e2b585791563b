package com.fenrivel.base.bridge

/** Window events sent to the page; the page listens under each constant's own name. */
enum class WindowEvent {
    /**
     * Renaming a constant renames the event the page listens for, lowercase names included.
     */
    Pause,
    Resume,
    BackButtonPressed,
    HelpshiftSupportSessionHasBegun,
    HelpshiftSupportUnreadMessages,
    vivoxError,
    vivoxLocalMicToggled,
    vivoxLocalSoundToggled,
    vivoxParticipantAdded,
    vivoxParticipantJoined,
    vivoxParticipantLeft,
    vivoxParticipantMuted,
    vivoxParticipantRemoved,
    vivoxParticipantSpeaking,
}
