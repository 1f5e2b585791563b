package com.eltetor.mobileadssdk

import android.content.Context
import android.util.Base64
import com.eltetor.mobileadssdk.internal.SdkConfig
import core.SharedPrefsHolder
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import logging.SdkLogger

/** The SDK's entry object: its context and config. */
object MobileAds {
    private const val LOG_TAG = "BMAS"

    /**
     * Must be set before SdkInitCallback runs; reading it earlier throws.
     */
    lateinit var context: Context

    /** Setting the config also persists it, so it can be read back after process death. */
    var sdkConfig: SdkConfig? = null
        set(value) {
            field = value
            // A null config stores null, which SharedPreferences treats as removing the saved
            // value.
            val encoded = value?.let { config ->
                val bytes = ByteArrayOutputStream()
                ObjectOutputStream(bytes).use { it.writeObject(config) }
                Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
            }
            // Skipped when the preferences are not set up yet; the field is still set.
            SharedPrefsHolder.preferences?.edit()?.putString("SDK_CONFIG", encoded)?.apply()
        }

    /** Runs [block] now; a throw is logged with [failure]'s message at [priority]. */
    fun runOmid(failure: Exception, priority: Int, block: () -> Unit) {
        try {
            block()
        } catch (throwable: Throwable) {
            // Catches Throwable, so errors are logged too; nothing is rethrown.
            SdkLogger.log(priority, LOG_TAG, failure.message, throwable)
        }
    }
}
