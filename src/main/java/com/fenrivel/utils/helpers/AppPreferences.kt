package com.fenrivel.utils.helpers

import android.content.Context
import android.content.SharedPreferences

/** The app's own settings and device ids, kept in one preferences file; [init] runs in the Application. */
object AppPreferences {

    /**
     * Reading any property before init throws UninitializedPropertyAccessException.
     */
    lateinit var preferences: SharedPreferences
        private set

    fun init(context: Context) {
        // MODE_PRIVATE keeps the file to this app. Each setter uses apply, which updates memory at
        // once and writes to disk later.
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    }

    /** Where the local web server serves the web app, e.g. `http://127.0.0.1:<serverPort>`. */
    var baseUrl: String
        get() = preferences.getString("baseUrl", "")!!
        set(value) = preferences.edit().putString("baseUrl", value).apply()

    /** The local web server's port; 0 until the start-up chain has chosen one. */
    var serverPort: Int
        get() = preferences.getInt("serverPort", 0)
        set(value) = preferences.edit().putInt("serverPort", value).apply()

    /**
     * 0 until first set.
     */
    var supportCounter: Int
        get() = preferences.getInt("supportCounter", 0)
        set(value) = preferences.edit().putInt("supportCounter", value).apply()

    /** The day ([DateHelper.today]) the support prompt threshold was last reached. */
    var supportPromptDate: String
        get() = preferences.getString("supportPromptDate", "")!!
        set(value) = preferences.edit().putString("supportPromptDate", value).apply()

    /**
     * The !! getters hold because every setter stores a non-null string and "" is the default.
     */
    var advertisingId: String
        get() = preferences.getString("advertisingId", "")!!
        set(value) = preferences.edit().putString("advertisingId", value).apply()

    var deviceId: String
        get() = preferences.getString("deviceId", "")!!
        set(value) = preferences.edit().putString("deviceId", value).apply()

    /**
     * 0 until a resume time is first stored.
     */
    var lastResumeTime: Long
        get() = preferences.getLong("lastResumeTime", 0)
        set(value) = preferences.edit().putLong("lastResumeTime", value).apply()
}
