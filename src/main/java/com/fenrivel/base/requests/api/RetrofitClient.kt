package com.fenrivel.base.requests.api

import android.os.Handler
import android.os.Looper
import com.fenrivel.utils.helpers.SettingsManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The game server's API at SettingsManager's base URL (rebuilt when the setting changes). Answers
 * come back on the main thread.
 */
object RetrofitClient {
    private var baseUrl: String? = null
    private var api: GameApi? = null

    @JvmStatic
    @Synchronized
    fun api(): GameApi {
        val url = SettingsManager.getInstance().getApiBaseUrl()
        // Rebuilt only when the configured URL changed; otherwise every caller shares one client.
        if (api == null || url != baseUrl) {
            val main = Handler(Looper.getMainLooper())
            // Retrofit's baseUrl throws unless the URL ends in "/", so the setting must keep its
            // trailing slash.
            api = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { main.post(it) }
                .build()
                .create(GameApi::class.java)
            baseUrl = url
        }
        return api!!
    }
}
