/*
 * buildPurchaseParams assembles the BillingFlowParams in steps and passes them to onReady. With no
 * previousGroup this happens at once. Otherwise it happens after an asynchronous query of the
 * owned subscriptions, which supplies the old purchase token for the update. replacementMode turns
 * the strategy name into a Play constant.
 */
package com.fenrivel.base.store.extensions

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryPurchasesParams
import com.fenrivel.base.constants.Error
import org.apache.cordova.CallbackContext

/**
 * Builds the billing flow for product: a subscription through its offer tagged productId,
 * replacing the owned subscription previousGroup by strategy (a ReplacementMode name, else Play's
 * default); the transaction id goes on the purchase as its obfuscated account id.
 */
fun buildPurchaseParams(
    client: BillingClient,
    context: Context,
    callbackContext: CallbackContext,
    product: ProductDetails,
    transactionId: String?,
    productId: String?,
    previousGroup: String?,
    strategy: String?,
    onReady: (BillingFlowParams) -> Unit,
) {
    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
    // The first offer whose tags include productId gives the offer token. For an in-app product
    // the list is null, and when no offer matches, no token is set.
    product.subscriptionOfferDetails
        ?.firstOrNull { offer -> offer.offerTags.any { it == productId } }
        ?.let { productParams.setOfferToken(it.offerToken) }
    val builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build()))
    // A null or empty transaction id leaves the account id unset.
    if (!transactionId.isNullOrEmpty()) builder.setObfuscatedAccountId(transactionId)
    // With no previous group, the params are built and delivered right away, with no query.
    if (previousGroup.isNullOrEmpty()) {
        onReady(builder.build())
        return
    }
    val query = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    client.queryPurchasesAsync(query) { _, purchases ->
        try {
            // The first owned subscription whose products contain previousGroup is the one
            // replaced. If none matches, the flow is built without update params, as a new
            // purchase.
            purchases.firstOrNull { previousGroup in it.products }?.let { old ->
                val update = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(old.purchaseToken)
                // An unknown or missing strategy sets no mode, so Play's default applies.
                replacementMode(strategy)?.let { update.setSubscriptionReplacementMode(it) }
                builder.setSubscriptionUpdateParams(update.build())
            }
            onReady(builder.build())
        } catch (e: Exception) {
            // If building throws, the page gets FailedToMakePurchase and onReady is never called.
            ErrorReporter.report(context, Error.FailedToMakePurchase, callbackContext)
        }
    }
}

/**
 * Not case sensitive: "deferred" maps to DEFERRED. Null or any other name gives null.
 */
private fun replacementMode(strategy: String?): Int? =
    when (strategy?.uppercase()) {
        "WITH_TIME_PRORATION" -> ReplacementMode.WITH_TIME_PRORATION
        "CHARGE_PRORATED_PRICE" -> ReplacementMode.CHARGE_PRORATED_PRICE
        "WITHOUT_PRORATION" -> ReplacementMode.WITHOUT_PRORATION
        "CHARGE_FULL_PRICE" -> ReplacementMode.CHARGE_FULL_PRICE
        "DEFERRED" -> ReplacementMode.DEFERRED
        else -> null
    }
