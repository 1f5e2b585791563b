package com.fenrivel.base.constants;

/** The runtime permissions the main screen asks for and checks (UIActivity maps each to its manifest names). */
public enum ManifestPermission {
    /**
     * Each constant needs its own mapping in UIActivity to manifest permission names.
     */
    STORAGE,
    VOICE,
    NOTIFICATIONS_DEFAULT,
    NOTIFICATIONS_OPEN_SETTINGS,
    CAMERA
}
