package com.fenrivel.base.store.extensions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

/** Loads the details of products of one type from Play; onLoaded gets them, or an empty list. */
object ProductDetailsLoader {
    fun load(
        client: BillingClient,
        productType: String,
        productIds: List<String>,
        onLoaded: (List<ProductDetails>) -> Unit,
    ) {
        // Play refuses an empty product list, and the caller still waits for its answer.
        if (productIds.isEmpty()) {
            onLoaded(emptyList())
            return
        }
        val products =
            productIds.map {
                // Every id gets the same product type, so in-app and subscription ids need
                // separate loads.
                QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(it)
                    .setProductType(productType)
                    .build()
            }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { result, details ->
            onLoaded(if (result.responseCode == BillingResponseCode.OK) details else emptyList())
        }
    }
}
