package config

import android.content.Context
import android.content.SharedPreferences
import resources.R

/**
 * The app's remote config: the values last activated on this device ("remote_config" preferences),
 * over the defaults the app ships (`app_version` = [R.string.remote_config_app_version]).
 */
class RemoteConfig private constructor() {

    /**
     * Null until init. Before init the defaults are empty too, so every key reads "".
     */
    private var activated: SharedPreferences? = null
    private var defaults: Map<String, String> = emptyMap()

    fun init(context: Context) {
        activated = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
        // Only app_version has a default. Any other key missing from the activated values reads as
        // "".
        defaults = mapOf("app_version" to context.getString(R.string.remote_config_app_version))
    }

    fun config(): Values = Values()

    inner class Values {
        /** The value of [key], or "" when it has none. */
        fun getString(key: String): String = activated?.getString(key, null) ?: defaults[key] ?: ""
    }

    companion object {
        private val instance = RemoteConfig()

        @JvmStatic
        fun getInstance(): RemoteConfig = instance
    }
}
