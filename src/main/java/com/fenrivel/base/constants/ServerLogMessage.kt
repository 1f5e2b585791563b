package com.fenrivel.base.constants

/** Store events that are logged for the server. */
enum class ServerLogMessage {
    /**
     * Ignored, cancelled and failed purchases each get their own server log entry.
     */
    STORE_PURCHASE_IGNORED,
    STORE_PURCHASE_CANCELLED,
    STORE_PURCHASE_FAILED,
}
