package com.fenrivel.base.store.extensions

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ConsumeParams
import com.fenrivel.base.constants.Error
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONObject

/** Consumes purchases that have no transaction id, or that the user chose to ignore. */
object PurchaseHandler {
    /**
     * Consumes the purchase. An ignored one is answered with no payload, as nothing is credited;
     * otherwise the page gets {productId, purchaseToken, receipt}.
     */
    fun handle(
        client: BillingClient,
        purchaseToken: String,
        productId: String,
        purchaseJson: String,
        ignored: Boolean,
        activity: Activity,
        context: Context,
        callbackContext: CallbackContext,
    ) {
        // Consumed in both cases, so the product can be bought again.
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        client.consumeAsync(params) { result, _ ->
            when {
                // A failed consume reports FailedToMakePurchase, whether or not the purchase was
                // ignored.
                result.responseCode != BillingResponseCode.OK ->
                    ErrorReporter.report(context, Error.FailedToMakePurchase, callbackContext)
                // Checked after the result code, so an ignored purchase is answered empty only
                // once it is consumed.
                ignored -> callbackContext.success()
                else -> {
                    Logger2.i(context, "Purchase consumed without a transaction: $productId")
                    callbackContext.success(
                        JSONObject().put("productId", productId).put("purchaseToken", purchaseToken).put("receipt", purchaseJson),
                    )
                }
            }
        }
    }

    /** An acknowledged purchase was processed before: nothing to credit, the buy just ends. */
    fun handleFlaggedPurchase(callbackContext: CallbackContext) {
        // Answers empty, like an ignored purchase; nothing is consumed or acknowledged.
        callbackContext.success()
    }
}
