package tracking

import android.content.Context
import android.net.Uri
import android.os.Bundle
import logging.Logger2

/** Records deep links, push opens and ad revenue in the app's log (no attribution service is served). */
class TrackingService {

    fun trackDeepLink(context: Context, uri: Uri) {
        Logger2.log(context, "Deep link opened: $uri", true)
    }

    fun trackPushOpen(context: Context, campaignId: String) {
        Logger2.log(context, "Push opened: $campaignId", true)
    }

    /**
     * Bundle.get is deprecated, but it reads any value type, and each value is logged through
     * toString.
     */
    @Suppress("DEPRECATION")
    fun trackAdRevenue(context: Context, impression: Bundle) {
        // The keys are sorted so an impression always logs in the same order, for example "a=1,
        // b=2".
        val values = impression.keySet().sorted().joinToString { "$it=${impression.get(it)}" }
        Logger2.log(context, "Ad revenue: $values", true)
    }
}
