package com.fenrivel.base.store.extensions

import android.content.Context
import com.android.billingclient.api.ProductDetails
import com.fenrivel.base.store.Store
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the page's get with a list of products. An in-app product gives {productId, type, title,
 * description, price, priceAmountMicros, currency}. A subscription is asked for by offer tag: each
 * tag gives the offer carrying it, from the Store's subscriptions, as {productId: the tag, type,
 * group, title, description, offerToken, pricingPhases: [{price, priceAmountMicros, currency,
 * billingPeriod}]}.
 */
object ProductsSender {
    fun send(
        callbackContext: CallbackContext,
        inAppProducts: List<ProductDetails>,
        context: Context,
        subsProductIds: List<String> = emptyList(),
    ) {
        val answer = JSONArray()
        for (product in inAppProducts) {
            // In-app products without a one-time offer are left out.
            val offer = product.oneTimePurchaseOfferDetails ?: continue
            answer.put(
                describe(product, product.productId)
                    .put("price", offer.formattedPrice)
                    .put("priceAmountMicros", offer.priceAmountMicros)
                    .put("currency", offer.priceCurrencyCode),
            )
        }
        // Subscription details come from the Store, not from the products passed in.
        val subscriptions = Store.getStore().getSubscriptionProducts()
        // The answer follows the order of subsProductIds. A tag that no subscription carries adds
        // nothing.
        for (tag in subsProductIds) {
            for (product in subscriptions) {
                // Only the first offer carrying the tag is used.
                val offer = product.subscriptionOfferDetails?.firstOrNull { tag in it.offerTags } ?: continue
                val phases = JSONArray()
                // Phases keep Play's order, e.g. a trial phase and then the regular price.
                for (phase in offer.pricingPhases.pricingPhaseList) {
                    phases.put(
                        JSONObject()
                            .put("price", phase.formattedPrice)
                            .put("priceAmountMicros", phase.priceAmountMicros)
                            .put("currency", phase.priceCurrencyCode)
                            .put("billingPeriod", phase.billingPeriod),
                    )
                }
                answer.put(
                    describe(product, tag)
                        .put("group", product.productId)
                        .put("offerToken", offer.offerToken)
                        .put("pricingPhases", phases),
                )
                // Stops at the first subscription with the tag, so a tag found in two groups is
                // answered once.
                break
            }
        }
        Logger2.i(context, "Store products sent: ${answer.length()}")
        callbackContext.success(answer)
    }

    private fun describe(
        product: ProductDetails,
        productId: String,
    ): JSONObject =
        JSONObject()
            .put("productId", productId)
            .put("type", product.productType)
            .put("title", product.title)
            .put("description", product.description)
}
