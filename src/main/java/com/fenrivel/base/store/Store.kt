/*
 * Wraps the Play Billing client for a Cordova bridge through one shared Store. It loads product
 * details, starts in-app and subscription purchases, lists active subscriptions and recovers
 * purchases that were never finished. Each public entry point starts a coroutine, waits for the
 * billing connection under a mutex, then does its work through billing callbacks. Product details
 * are cached in two lists that grow by merging, and purchase lookups read that cache before asking
 * the service. Purchase results come back through onPurchasesUpdated, which answers on the
 * callback context and pending product saved by the last buy request.
 */
package com.fenrivel.base.store

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.fenrivel.base.activities.UIActivity
import com.fenrivel.base.constants.Error
import com.fenrivel.base.constants.ServerLogMessage
import com.fenrivel.base.store.extensions.ErrorReporter
import com.fenrivel.base.store.extensions.ProductDetailsLoader
import com.fenrivel.base.store.extensions.ProductsSender
import com.fenrivel.base.store.extensions.PurchaseFinisher
import com.fenrivel.base.store.extensions.PurchaseFlowLauncher
import com.fenrivel.base.store.extensions.PurchaseHandler
import com.fenrivel.base.store.extensions.PurchaseRecorder
import com.fenrivel.base.store.extensions.ServerLogger
import com.fenrivel.base.store.extensions.SubscriptionsFetcher
import com.fenrivel.base.store.extensions.buildPurchaseParams
import com.fenrivel.utils.helpers.AnalyticsTracker
import com.fenrivel.utils.helpers.PermissionDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.Logger2
import resources.R
import tracking.EventTracker
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.apache.cordova.CallbackContext
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

/**
 * Registered as the purchase listener in initialize, so every billing flow result comes back to
 * this object's onPurchasesUpdated.
 */
class Store : PurchasesUpdatedListener {
    /**
     * Overwritten by each buy request; onPurchasesUpdated has no callback argument of its own and
     * answers whichever request stored it last.
     */
    private lateinit var callbackContext: CallbackContext
    private lateinit var context: Context
    private lateinit var activity: Activity
    private lateinit var billingClient: BillingClient

    /**
     * Resolved through Koin only on first use of .value, which happens when a purchase is
     * recorded.
     */
    private val eventTracker: Lazy<EventTracker> = KoinJavaComponent.inject(EventTracker::class.java)
    /**
     * Cache of loaded details keyed in practice by productId; mergeProducts keeps at most one
     * entry per id.
     */
    private var inAppProducts: MutableList<ProductDetails> = ArrayList()
    private var subscriptionProducts: MutableList<ProductDetails> = ArrayList()
    /**
     * Set just before an in-app purchase flow launches and read in onPurchasesUpdated to record
     * the purchase; the subscription path never assigns it.
     */
    private var pendingProduct: ProductDetails? = null

    /**
     * Serialises connection attempts so that concurrent entry points do not each call
     * startConnection on the same client.
     */
    private val connectMutex = Mutex()
    /**
     * Returned by connect when the client is already ready, so callers see an OK code without
     * another setup round trip.
     */
    private val alreadyConnectedResult =
        BillingResult
            .newBuilder()
            .setResponseCode(BillingResponseCode.OK)
            .setDebugMessage("Billing client is already connected")
            .build()

    companion object {
        // Created once when the companion is first used; every caller shares it, and initialize
        // must run before any other method because the billing fields are lateinit.
        private var instance: Store = Store()

        fun getStore(): Store {
            return instance
        }
    }

    /**
     * Must run before any other instance method; it builds a fresh client that reports purchase
     * results back to this object.
     */
    fun initialize(
        activity: Activity,
        context: Context,
    ) {
        this.activity = activity
        this.context = context
        // Pending purchases are enabled, so purchases that have not completed payment can still
        // reach onPurchasesUpdated.
        billingClient =
            BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build()
    }

    /**
     * Returns at once; the product details reach the caller later through callbackContext.
     */
    fun get(
        products: List<StoreProduct>,
        callbackContext: CallbackContext,
    ) {
        // The lookup starts only after the connection attempt has finished, whatever its result.
        GlobalScope.launch {
            ensureConnected()
            getProductsSkus(products, callbackContext)
        }
    }

    /**
     * Entry point for any purchase; it waits for the connection and then chooses the subscription
     * or in-app path from type.
     */
    fun processBuyInAppProduct(
        storeId: String,
        type: String,
        itemId: String,
        productId: String,
        receiverId: String,
        exchangeData: com.google.gson.JsonObject?,
        group: String?,
        previousGroup: String?,
        strategy: String?,
        callbackContext: CallbackContext,
    ) {
        GlobalScope.launch {
            ensureConnected()
            buyInAppProduct(
                storeId,
                type,
                itemId,
                productId,
                receiverId,
                exchangeData,
                group,
                previousGroup,
                strategy,
                callbackContext,
            )
        }
    }

    /**
     * Checks for owned in-app purchases that were never finished and answers on callbackContext.
     */
    fun finishedTransactions(callbackContext: CallbackContext) {
        GlobalScope.launch {
            ensureConnected()
            queryUnfinishedPurchases(callbackContext)
        }
    }

    /**
     * Returns the list object currently held; mergeProducts replaces the field with a new list, so
     * a reference taken earlier does not receive later merges.
     */
    fun getInAppProducts(): List<ProductDetails> = inAppProducts

    fun getSubscriptionProducts(): List<ProductDetails> = subscriptionProducts

    /**
     * Delegates the query and the reply to SubscriptionsFetcher once the connection attempt has
     * finished.
     */
    fun getActiveSubscriptions(callbackContext: CallbackContext) {
        GlobalScope.launch {
            ensureConnected()
            SubscriptionsFetcher.fetch(billingClient, context, callbackContext)
        }
    }

    /**
     * Searches only the cache and never calls the service; with duplicate ids the first entry
     * wins.
     */
    private fun findInAppProduct(
        productId: String,
        onFound: (ProductDetails) -> Unit,
        onNotFound: () -> Unit,
    ) {
        val inAppProduct = inAppProducts.firstOrNull { it.productId == productId }
        if (inAppProduct != null) onFound(inAppProduct) else onNotFound()
    }

    // Finds the subscription with the given product id that has an offer tagged with tagId.
    private fun findSubscriptionByOfferTag(
        tagId: String,
        productId: String,
        onFound: (ProductDetails) -> Unit,
        onNotFound: () -> Unit,
    ) {
        // A product matches only when its id equals productId and at least one offer lists tagId
        // among its tags. Null offer details count as no match, so in-app details never match.
        // Example: tagId "t" matches a product whose offers carry tags ["a","t"].
        val subscriptionProduct =
            subscriptionProducts.firstOrNull { product: ProductDetails ->
                product.productId == productId &&
                    product.subscriptionOfferDetails?.any { offer: ProductDetails.SubscriptionOfferDetails ->
                        offer.offerTags.any { it == tagId }
                    } ?: false
            }
        if (subscriptionProduct != null) onFound(subscriptionProduct) else onNotFound()
    }

    /**
     * Looks in the cache first and falls back to one service load followed by a second lookup,
     * reporting FailedToMakePurchase if the product is still missing.
     */
    private fun buyInAppProduct(
        storeId: String,
        type: String,
        itemId: String,
        productId: String,
        receiverId: String,
        exchangeData: com.google.gson.JsonObject?,
        group: String?,
        previousGroup: String?,
        strategy: String?,
        callbackContext: CallbackContext,
    ) {
        // Saved so that onPurchasesUpdated, which runs later on a billing callback, reports to
        // this request.
        this.callbackContext = callbackContext

        // Any type other than SUBS takes the in-app path.
        if (type == BillingClient.ProductType.SUBS) {
            // Subscriptions open the billing flow directly with the plan-change arguments
            // (previousGroup, strategy) and set no pendingProduct.
            val openSubscription: (ProductDetails) -> Unit = { product ->
                openBuyPopUp(
                    product,
                    productId = productId,
                    previousGroup = previousGroup,
                    strategy = strategy,
                    callbackContext = callbackContext,
                )
            }
            // The argument order follows the call as written; a null group is passed as an empty
            // string.
            findSubscriptionByOfferTag(
                productId,
                group ?: "",
                openSubscription,
                {
                    // Loads details by group when one is given and otherwise by productId, merges
                    // them into the cache and retries the same lookup once.
                    ProductDetailsLoader.load(billingClient, type, listOf(group ?: productId)) { products ->
                        mergeProducts(products, type)
                        findSubscriptionByOfferTag(productId, group ?: "", openSubscription) {
                            ErrorReporter.report(context, Error.FailedToMakePurchase, callbackContext)
                        }
                    }
                },
            )
        } else {
            // Stores the product for onPurchasesUpdated, then hands off to PurchaseFlowLauncher;
            // the billing flow opens only when the launcher calls back with a transaction id, and
            // the second callback does nothing.
            val launchPurchase: (ProductDetails) -> Unit = { product ->
                pendingProduct = product
                PurchaseFlowLauncher.launch(
                    context,
                    callbackContext,
                    product,
                    storeId,
                    itemId,
                    receiverId,
                    exchangeData,
                    { transactionId: String ->
                        openBuyPopUp(product, transactionId, callbackContext = callbackContext)
                    },
                    {},
                )
            }
            // Same cache-then-load pattern as the subscription branch, loading only productId with
            // the requested type.
            findInAppProduct(productId, launchPurchase, {
                ProductDetailsLoader.load(billingClient, type, listOf(productId)) { products ->
                    mergeProducts(products, type)
                    findInAppProduct(productId, launchPurchase) {
                        ErrorReporter.report(context, Error.FailedToMakePurchase, callbackContext)
                    }
                }
            })
        }
    }

    /**
     * Reports through callbackContext: success when nothing is owned, FailedToInitialiseStore when
     * the query fails, otherwise a dialog decides between finishing and ignoring the purchases.
     */
    private fun queryUnfinishedPurchases(callbackContext: CallbackContext) {
        Logger2.i(context, "Checking for unfinished transactions")
        try {
            // Three lists filled side by side; processPurchases and consumeIgnoredPurchases read
            // them at the same index i. Each purchase adds its signature and JSON once and every
            // product id it holds to ownedItems.
            val purchases = ArrayList<String>()
            val ownedItems = ArrayList<String>()
            val signatures = ArrayList<String>()
            val queryParamsBuilder =
                QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
            // The callback runs later, outside the surrounding try, so exceptions thrown inside it
            // are not caught there.
            billingClient.queryPurchasesAsync(queryParamsBuilder.build()) { result, list ->
                if (result.responseCode == BillingResponseCode.OK) {
                    for (purchase in list) {
                        ownedItems.addAll(purchase.products)
                        signatures.add(purchase.signature)
                        purchases.add(purchase.originalJson)
                    }
                    // Only the empty case answers the callback directly; with purchases present,
                    // the answer comes from whatever the dialog choice triggers.
                    if (purchases.size > 0) {
                        Logger2.i(context, "There are unfinished transactions")
                        // The dialog must be built on the UI thread because the query callback can
                        // arrive on another thread.
                        activity.runOnUiThread {
                            val alertTitle = context.resources.getString(R.string.unfinished_transactions_title)
                            val alertMessage = context.resources.getString(R.string.unfinished_transactions_message)
                            val alertTryCaption = context.resources.getString(R.string.try_again)
                            val tryRunnable =
                                Runnable {
                                    processPurchases(
                                        ownedItems,
                                        purchases,
                                        signatures,
                                        callbackContext,
                                    )
                                }
                            val alertCancelCaption = context.resources.getString(R.string.ignore)
                            val cancelRunnable =
                                Runnable {
                                    showPendingPurchasesDialog(
                                        purchases,
                                        ownedItems,
                                        callbackContext,
                                    )
                                }
                            PermissionDialog.show(
                                alertTitle,
                                alertMessage,
                                alertTryCaption,
                                tryRunnable,
                                alertCancelCaption,
                                cancelRunnable,
                                activity,
                                activity.isFinishing,
                            )
                        }
                    } else {
                        // Reached when the query succeeds with an empty list.
                        callbackContext.success()
                        Logger2.i(context, "There are no unfinished transactions")
                    }
                } else {
                    // Any non-OK query response is reported as a store initialisation failure.
                    ErrorReporter.report(context, Error.FailedToInitialiseStore, callbackContext)
                }
            }
        } catch (e: Exception) {
            // Covers only exceptions thrown while building the parameters and starting the query.
            ErrorReporter.report(context, Error.FailedToInitialiseStore, callbackContext)
            e.printStackTrace()
        }
    }

    /**
     * Loads in-app details first and subscription details second, then sends everything in a
     * single reply.
     */
    private fun getProductsSkus(
        list: List<StoreProduct>,
        callbackContext: CallbackContext,
    ) {
        // Only INAPP entries are loaded here; entries of any other type besides SUBS are dropped.
        val inAppProductIds = list.filter { it.type == BillingClient.ProductType.INAPP }.map { it.product.id }
        // Subscriptions are loaded by their distinct non-null group values, not by product id.
        // Example: SUBS entries x and y both in group g give subscriptionIds [g] and
        // subsProductIds [x, y].
        val subscriptionIds = list.filter { it.type == BillingClient.ProductType.SUBS }.mapNotNull { it.group }.distinct()
        val subsProductIds = list.filter { it.type == BillingClient.ProductType.SUBS }.map { it.product.id }.distinct()

        // The subscription load is nested in this callback, so subscription details are always
        // merged after the in-app ones.
        ProductDetailsLoader.load(billingClient, BillingClient.ProductType.INAPP, inAppProductIds) { products ->
            mergeProducts(products, BillingClient.ProductType.INAPP)
            // Without any subscription group the reply carries only in-app products and no
            // subscription ids.
            if (subscriptionIds.isEmpty()) {
                ProductsSender.send(callbackContext, getInAppProducts(), context)
            } else {
                ProductDetailsLoader.load(billingClient, BillingClient.ProductType.SUBS, subscriptionIds) { productsSubs ->
                    mergeProducts(productsSubs, BillingClient.ProductType.SUBS)
                    ProductsSender.send(callbackContext, getInAppProducts(), context, subsProductIds)
                }
            }
        }
    }

    /**
     * Builds purchase parameters asynchronously and launches the Play billing sheet; the
     * empty-string defaults are what the in-app path passes for the subscription-only arguments.
     */
    internal fun openBuyPopUp(
        storeProduct: ProductDetails,
        transactionId: String? = "",
        productId: String? = "",
        previousGroup: String? = "",
        strategy: String? = "",
        callbackContext: CallbackContext,
    ) {
        try {
            // The lambda receives the finished parameters; the launch happens only when
            // buildPurchaseParams calls it.
            buildPurchaseParams(
                billingClient,
                context,
                callbackContext,
                storeProduct,
                transactionId,
                productId,
                previousGroup,
                strategy,
            ) { paymentParams ->
                val responseCode = billingClient.launchBillingFlow(activity, paymentParams).responseCode
                Logger2.i(context, "launchBillingFlow responseCode $responseCode")
                // Only a failure to open the sheet is reported here; the purchase outcome itself
                // arrives in onPurchasesUpdated.
                if (responseCode != BillingResponseCode.OK) ErrorReporter.report(context, Error.FailedToMakePurchase, callbackContext)
            }
        } catch (e: Exception) {
            ErrorReporter.report(context, Error.FailedToMakePurchase, callbackContext)
        }
    }

    /**
     * Second-step confirmation shown when the user chose to ignore unfinished purchases;
     * cancelling passes a null action, so nothing further happens and the callback gets no answer
     * from this dialog.
     */
    private fun showPendingPurchasesDialog(
        purchases: ArrayList<String>,
        ownedItems: ArrayList<String>,
        callbackContext: CallbackContext,
    ) {
        activity.runOnUiThread {
            val alertTitle = context.resources.getString(R.string.ignore_transactions_title)
            val alertMessage = context.resources.getString(R.string.ignore_transactions_message)
            val alertConfirmCaption = context.resources.getString(R.string.ignore)
            val confirmRunnable = Runnable { handleIgnoredPurchases(purchases, ownedItems, callbackContext) }
            val alertCancelCaption = context.resources.getString(R.string.cancel)
            // The last argument lets the dialog helper take account of an activity that is already
            // finishing.
            PermissionDialog.show(
                alertTitle,
                alertMessage,
                alertConfirmCaption,
                confirmRunnable,
                alertCancelCaption,
                null,
                activity,
                activity.isFinishing,
            )
        }
    }

    private fun processPurchases(
        ownedItems: ArrayList<String>,
        purchases: ArrayList<String>,
        signatures: ArrayList<String>,
        callbackContext: CallbackContext,
    ) {
        for (i in purchases.indices) {
            try {
                val currentPurchase = purchases[i]
                val purchaseData = JSONObject(currentPurchase)
                val purchaseToken = purchaseData.getString("purchaseToken")
                val signature = signatures[i]

                // Keys are read from the raw purchase JSON, so a key that is present wins even if
                // its value is empty.
                if (purchaseData.has("obfuscatedAccountId")) {
                    PurchaseFinisher.finish(
                        billingClient,
                        currentPurchase,
                        ownedItems[i],
                        signature,
                        purchaseToken,
                        purchaseData.getString("obfuscatedAccountId"),
                        activity,
                        context,
                        callbackContext,
                    )
                } else if (purchaseData.has("developerPayload")) {
                    PurchaseFinisher.finish(
                        billingClient,
                        currentPurchase,
                        ownedItems[i],
                        signature,
                        purchaseToken,
                        purchaseData.getString("developerPayload"),
                        activity,
                        context,
                        callbackContext,
                    )
                } else {
                    // Last fallback: a missing or unparsable purchase options string, or one with
                    // no transactionId, falls through to PurchaseHandler with the ignored flag
                    // false.
                    try {
                        val purchaseOptions = JSONObject(AnalyticsTracker.getPurchaseOptions())
                        PurchaseFinisher.finish(
                            billingClient,
                            currentPurchase,
                            ownedItems[i],
                            signature,
                            purchaseToken,
                            purchaseOptions.getString("transactionId"),
                            activity,
                            context,
                            callbackContext,
                        )
                    } catch (e: Exception) {
                        // Reached when no transaction id could be found anywhere.
                        PurchaseHandler.handle(
                            billingClient,
                            purchaseToken,
                            ownedItems[i],
                            currentPurchase,
                            false,
                            activity,
                            context,
                            callbackContext,
                        )
                    }
                }
            } catch (e: Exception) {
                // Reported once per failing purchase, so several failures report on the same
                // callback several times.
                ErrorReporter.report(context, Error.FailedToInitiatePurchase, callbackContext)
            }
        }
    }

    /**
     * Runs after the user confirms ignoring; it consumes the purchases and then logs.
     */
    private fun handleIgnoredPurchases(
        purchases: ArrayList<String>,
        ownedItems: ArrayList<String>,
        callbackContext: CallbackContext,
    ) {
        consumeIgnoredPurchases(purchases, ownedItems, callbackContext)
        Logger2.i(context, "Purchase ignored!")
    }

    /**
     * Passes each purchase to PurchaseHandler with the ignored flag true and logs its raw JSON to
     * the server; a failure is only printed and does not stop the loop or reach the callback.
     */
    private fun consumeIgnoredPurchases(
        purchases: ArrayList<String>,
        ownedItems: ArrayList<String>,
        callbackContext: CallbackContext,
    ) {
        for (i in purchases.indices) {
            try {
                val purchaseData = JSONObject(purchases[i])
                val purchaseToken = purchaseData.getString("purchaseToken")
                val item = ownedItems[i]

                PurchaseHandler.handle(
                    billingClient,
                    purchaseToken,
                    item,
                    purchases[i],
                    true,
                    activity,
                    context,
                    callbackContext,
                )
                ServerLogger.log(
                    context,
                    ServerLogMessage.STORE_PURCHASE_IGNORED,
                    null,
                    purchases[i],
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Billing callback for every launched flow; it answers on the callbackContext saved by the
     * last buy request.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?,
    ) {
        // Cleared before any result handling, so it is reset whatever the response code.
        UIActivity.splashShown = false
        try {
            when (billingResult.responseCode) {
                BillingResponseCode.OK -> {
                    if (purchases != null) {
                        for (purchase in purchases) {
                            // Acknowledged purchases are not finished again; they are handed to
                            // handleFlaggedPurchase instead.
                            if (purchase.isAcknowledged) {
                                PurchaseHandler.handleFlaggedPurchase(callbackContext)
                            } else {
                                // The account id set on the purchase identifies the transaction; older purchases carry it in the payload.
                                val transactionId =
                                    purchase.accountIdentifiers?.obfuscatedAccountId ?: purchase.developerPayload

                                val signature = purchase.signature
                                val orderId = purchase.orderId
                                // Only the first product of a purchase is passed on.
                                val productId = purchase.products[0]
                                val purchaseToken = purchase.purchaseToken
                                val purchaseJson = purchase.originalJson

                                // Recording happens only when an in-app flow set pendingProduct; a
                                // missing order id is recorded as an empty string.
                                pendingProduct?.let { product ->
                                    PurchaseRecorder.record(
                                        product,
                                        context,
                                        eventTracker.value,
                                        orderId ?: "",
                                        purchaseJson,
                                        signature,
                                        transactionId,
                                    )
                                }

                                Logger2.i(context, "User charged but item not consumed yet: $productId")

                                PurchaseFinisher.finish(
                                    billingClient,
                                    purchaseJson,
                                    productId,
                                    signature,
                                    purchaseToken,
                                    transactionId,
                                    activity,
                                    context,
                                    callbackContext,
                                )
                            }
                        }
                    }
                }

                // A cancel is logged and reported with its own error code, separate from other
                // failures.
                BillingResponseCode.USER_CANCELED -> {
                    ServerLogger.log(context, ServerLogMessage.STORE_PURCHASE_CANCELLED, Error.PurchaseCancelled, "")
                    ErrorReporter.report(
                        context,
                        Error.PurchaseCancelled,
                        callbackContext,
                    )
                }

                else -> {
                    // Every response code other than OK and USER_CANCELED is treated as a failed
                    // purchase.
                    ServerLogger.log(context, ServerLogMessage.STORE_PURCHASE_FAILED, Error.FailedToMakePurchase, "")
                    ErrorReporter.report(
                        context,
                        Error.FailedToMakePurchase,
                        callbackContext,
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions while handling a result are logged and reported the same way as a failed
            // purchase.
            ServerLogger.log(context, ServerLogMessage.STORE_PURCHASE_FAILED, Error.FailedToMakePurchase, "")
            ErrorReporter.report(
                context,
                Error.FailedToMakePurchase,
                callbackContext,
            )
        }
    }

    /**
     * Returns true only when the connect result is OK; the entry points call it and do not read
     * the value.
     */
    private suspend fun ensureConnected(): Boolean {
        return connect(billingClient).responseCode == BillingResponseCode.OK
    }

    /**
     * The lock is held through the whole setup, so a second caller waits, then finds the client
     * ready and gets alreadyConnectedResult, or starts a new attempt if setup failed.
     */
    suspend fun connect(client: BillingClient): BillingResult {
        connectMutex.withLock {
            return when {
                client.isReady -> alreadyConnectedResult
                else -> {
                    awaitBillingSetup(client)
                }
            }
        }
    }

    /**
     * Suspends until the service reports the outcome of setup and resumes with that BillingResult.
     */
    private suspend fun awaitBillingSetup(client: BillingClient) =
        suspendCoroutine<BillingResult> { continuation ->
            client.startConnection(
                object : BillingClientStateListener {
                    // Only logs; it does not resume the coroutine or reconnect.
                    override fun onBillingServiceDisconnected() {
                        Logger2.i(context, "billing disconnected")
                    }

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        Logger2.i(context, "billing connection result = $billingResult")
                        // Resumes the waiting connect call with the setup result, OK or not.
                        continuation.resume(billingResult)
                    }
                },
            )
        }

    /**
     * Appends the new details and then deduplicates by productId. distinctBy keeps the first
     * occurrence, so already cached entries win over newly loaded ones. Example: cached [A1]
     * merged with [A2, B] gives [A1, B]. Any type other than INAPP goes to the subscription cache.
     */
    private fun mergeProducts(
        products: List<ProductDetails>,
        productsType: String,
    ) {
        if (productsType == BillingClient.ProductType.INAPP) {
            inAppProducts.addAll(products)
            inAppProducts = inAppProducts.distinctBy { it.productId }.toMutableList()
        } else {
            subscriptionProducts.addAll(products)
            subscriptionProducts =
                subscriptionProducts.distinctBy { it.productId }.toMutableList()
        }
    }
}
