package com.fenrivel.utils.helpers

import android.os.Bundle
import logging.Logger2

/**
 * The app's analytics: events are recorded in the app's log. It also keeps the options of the
 * purchase being made, as JSON text with its transactionId, for purchases that come back
 * without one.
 */
object AnalyticsTracker {
    /**
     * "" means no purchase options are held.
     */
    private var purchaseOptions = ""

    @JvmStatic
    fun logEvent(name: String, params: Bundle?) {
        // Keys are sorted, so the same params always log in the same order. A null or empty bundle
        // logs the name alone.
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }
        Logger2.log(this, if (values.isNullOrEmpty()) "event $name" else "event $name: $values")
    }

    @JvmStatic
    fun trackLogoShown() = logEvent("logo_shown", null)

    @JvmStatic
    fun getPurchaseOptions(): String = purchaseOptions

    @JvmStatic
    fun setPurchaseOptions(options: String) {
        purchaseOptions = options
    }
}
