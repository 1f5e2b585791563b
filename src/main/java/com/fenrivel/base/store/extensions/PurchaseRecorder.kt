/*
 * Takes the product's one-time offer, converts its price from micros to whole units, and passes it
 * to the EventTracker with the order and transaction ids, then logs.
 */
package com.fenrivel.base.store.extensions

import android.content.Context
import com.android.billingclient.api.ProductDetails
import logging.Logger2
import tracking.EventTracker

/** Records the revenue of a paid in-app product with the event tracker. */
object PurchaseRecorder {
    fun record(
        product: ProductDetails,
        context: Context,
        tracker: EventTracker,
        orderId: String,
        purchaseJson: String,
        signature: String,
        transactionId: String?,
    ) {
        // A product without a one-time offer, such as a subscription, records nothing.
        val offer = product.oneTimePurchaseOfferDetails ?: return
        // Micros are divided by a million as a Double: 1990000 becomes 1.99.
        tracker.trackPurchase(product.productId, offer.priceAmountMicros / 1_000_000.0, offer.priceCurrencyCode, orderId, transactionId)
        Logger2.i(context, "Purchase recorded: ${product.productId} $orderId")
    }
}
