/*
 * Asks the billing client for the subscription purchases the account holds and answers the page's
 * callback with the completed ones as a JSON array. The query is asynchronous, and both outcomes
 * reach the page from its listener. A response other than OK goes through ErrorReporter as a store
 * initialisation error, and the callback then gets no success.
 */
package com.fenrivel.base.store.extensions

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.fenrivel.base.constants.Error
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the owned, paid subscriptions: a list of {group, purchaseToken, orderId, purchaseTime,
 * autoRenewing, acknowledged, transactionId}.
 */
object SubscriptionsFetcher {
    fun fetch(
        client: BillingClient,
        context: Context,
        callbackContext: CallbackContext,
    ) {
        // Only subscription purchases are queried, so in-app products never appear in the answer.
        val query = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        client.queryPurchasesAsync(query) { result, purchases ->
            if (result.responseCode != BillingResponseCode.OK) {
                // Any code but OK, such as SERVICE_DISCONNECTED, ends here with this error rather
                // than an empty list.
                ErrorReporter.report(context, Error.FailedToInitialiseStore, callbackContext)
                return@queryPurchasesAsync
            }
            val answer = JSONArray()
            // Pending and unspecified purchases are skipped, so no owned subscription answers an
            // empty array, not an error.
            for (purchase in purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                // put with a null value removes the key, so a purchase without an orderId, product
                // or account identifiers lacks that field in its object.
                answer.put(
                    JSONObject()
                        .put("group", purchase.products.firstOrNull())
                        .put("purchaseToken", purchase.purchaseToken)
                        .put("orderId", purchase.orderId)
                        .put("purchaseTime", purchase.purchaseTime)
                        .put("autoRenewing", purchase.isAutoRenewing)
                        .put("acknowledged", purchase.isAcknowledged)
                        .put("transactionId", purchase.accountIdentifiers?.obfuscatedAccountId),
                )
            }
            Logger2.i(context, "Active subscriptions: ${answer.length()}")
            callbackContext.success(answer)
        }
    }
}
