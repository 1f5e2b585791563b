/*
 * Finishes a purchase in three steps. It queries the subscriptions Play lists as owned. If the
 * purchase token is among them, it acknowledges the purchase; if not, it consumes it. Both paths
 * end in the same onDone lambda, which answers the page once with the purchase data or with
 * FailedToMakePurchase.
 */
package com.fenrivel.base.store.extensions

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.QueryPurchasesParams
import com.fenrivel.base.constants.Error
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONObject

/**
 * Finishes a paid purchase: a subscription is acknowledged, an in-app product consumed. Then the
 * page gets {productId, transactionId, purchaseToken, signature, receipt} to credit it.
 */
object PurchaseFinisher {
    fun finish(
        client: BillingClient,
        purchaseJson: String,
        productId: String,
        signature: String,
        purchaseToken: String,
        transactionId: String?,
        activity: Activity,
        context: Context,
        callbackContext: CallbackContext,
    ) {
        // Shared by both paths, so a subscription and an in-app product are answered the same way.
        // Any code other than OK becomes FailedToMakePurchase.
        val onDone = { result: BillingResult ->
            if (result.responseCode == BillingResponseCode.OK) {
                Logger2.i(context, "Purchase finished: $productId")
                callbackContext.success(
                    JSONObject()
                        .put("productId", productId)
                        .put("transactionId", transactionId)
                        .put("purchaseToken", purchaseToken)
                        .put("signature", signature)
                        .put("receipt", purchaseJson),
                )
            } else {
                ErrorReporter.report(context, Error.FailedToMakePurchase, callbackContext)
            }
        }
        // The purchase is a subscription when Play lists it among the owned subscriptions.
        val query = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        // The query's own billing result is not checked; only the returned list decides. For
        // example, a token "abc" found among the subscriptions is acknowledged, and one not found
        // is consumed.
        client.queryPurchasesAsync(query) { _, subscriptions ->
            if (subscriptions.any { it.purchaseToken == purchaseToken }) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
                // Subscriptions are acknowledged rather than consumed, because consuming is for
                // one-time products that can be bought again.
                client.acknowledgePurchase(params) { onDone(it) }
            } else {
                val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                client.consumeAsync(params) { result, _ -> onDone(result) }
            }
        }
    }
}
