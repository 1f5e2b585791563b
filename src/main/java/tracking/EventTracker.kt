/*
 * Logs a "purchase" analytics event whose parameters are the product, revenue, currency and order
 * and transaction ids.
 */
package tracking

import android.os.Bundle
import com.fenrivel.utils.helpers.AnalyticsTracker

/** Tracks revenue events (bound in Koin, injected by Store). */
class EventTracker {
    fun trackPurchase(
        productId: String,
        revenue: Double,
        currency: String,
        orderId: String,
        transactionId: String?,
    ) {
        val params = Bundle()
        params.putString("product_id", productId)
        params.putDouble("value", revenue)
        params.putString("currency", currency)
        params.putString("order_id", orderId)
        // The transaction id may be null and is stored as given.
        params.putString("transaction_id", transactionId)
        AnalyticsTracker.logEvent("purchase", params)
    }
}
