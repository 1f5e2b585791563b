package com.fenrivel.base.store.extensions

import android.content.Context
import com.android.billingclient.api.ProductDetails
import com.fenrivel.base.constants.Error
import com.fenrivel.utils.helpers.AnalyticsTracker
import com.google.gson.JsonObject
import logging.Logger2
import org.apache.cordova.CallbackContext
import org.json.JSONObject
import java.util.UUID

/**
 * Starts an in-app purchase: makes its transaction id, keeps it with the purchase's options in
 * AnalyticsTracker, and hands it to onTransaction, which opens the billing flow.
 */
object PurchaseFlowLauncher {
    fun launch(
        context: Context,
        callbackContext: CallbackContext,
        product: ProductDetails,
        storeId: String,
        itemId: String,
        receiverId: String,
        exchangeData: JsonObject?,
        onTransaction: (String) -> Unit,
        onFailure: () -> Unit,
    ) {
        // 32 characters: the purchase carries it as its obfuscated account id (at most 64).
        val transactionId = UUID.randomUUID().toString().replace("-", "")
        // Building or storing the options may throw. In that case the purchase stops before any
        // billing flow opens.
        try {
            val options =
                JSONObject()
                    .put("transactionId", transactionId)
                    .put("storeId", storeId)
                    .put("itemId", itemId)
                    .put("productId", product.productId)
                    .put("receiverId", receiverId)
            // Converts the Gson object to an org.json object by way of its text.
            if (exchangeData != null) options.put("exchangeData", JSONObject(exchangeData.toString()))
            AnalyticsTracker.setPurchaseOptions(options.toString())
        } catch (e: Exception) {
            Logger2.i(context, "Purchase options failed: $e")
            // onFailure runs before the page gets its error.
            onFailure()
            ErrorReporter.report(context, Error.FailedToInitiatePurchase, callbackContext)
            return
        }
        Logger2.i(context, "Transaction $transactionId for ${product.productId}")
        // Reached only after the options are stored under this transaction id.
        onTransaction(transactionId)
    }
}
