/*
 * Process-wide holders: an in-memory map of loaded ad models, the publisher settings sent with
 * requests, and a SharedPreferences-backed set of tracking URLs waiting to be sent again.
 * SharedPrefsHolder does nothing until init has given it preferences.
 */
package core

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Loaded ad models, by unit id and ad identifier. */
object AdModelRepository {
    private val models = ConcurrentHashMap<Pair<String, Int>, Any>()

    fun store(unitId: String, adIdentifier: Int, model: Any) {
        // A second store for the same pair replaces the first.
        models[unitId to adIdentifier] = model
    }

    /**
     * javaObjectType maps a primitive class such as Int::class to its boxed type, so isInstance
     * works. A model of another type gives null, not an exception.
     */
    fun <T : Any> load(unitId: String, adIdentifier: Int, modelClass: KClass<T>): T? =
        models[unitId to adIdentifier]?.let { model -> modelClass.javaObjectType.takeIf { it.isInstance(model) }?.cast(model) }
}

/** The config fields that ad requests carry. */
object SdkConfigHolder {
    var publisherId: String? = null
    var isTestModeOn = false
}

/** The SDK's preferences: the persisted config and the tracking requests still to send. */
object SharedPrefsHolder {
    private const val PENDING_REQUESTS_KEY = "PENDING_TRACKING_REQUESTS"

    var preferences: SharedPreferences? = null

    fun init(context: Context) {
        preferences = context.getSharedPreferences("eltetor_mobile_ads", Context.MODE_PRIVATE)
    }

    @Synchronized
    fun addPendingRequest(url: String) {
        val prefs = preferences ?: return
        // Synchronised so two callers cannot read the same old set and lose one URL. Being a set,
        // it keeps a URL that is already pending only once.
        prefs.edit().putStringSet(PENDING_REQUESTS_KEY, prefs.getStringSet(PENDING_REQUESTS_KEY, emptySet()).orEmpty() + url).apply()
    }

    @Synchronized
    fun takePendingRequests(): Set<String> {
        val prefs = preferences ?: return emptySet()
        // Copies the set and then removes the key, so each pending URL is handed out once.
        return prefs.getStringSet(PENDING_REQUESTS_KEY, emptySet()).orEmpty().toSet()
            .also { prefs.edit().remove(PENDING_REQUESTS_KEY).apply() }
    }
}
