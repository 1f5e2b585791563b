package com.fenrivel.base.voice.recorder.enums;

/** What the voice recorder panel does with a recording. */
public enum EVoiceRecordAction {
    /**
     * Renaming a constant changes its name() and what valueOf accepts.
     */
    Record,
    Discard,
    Sent,
    Cancel
}
