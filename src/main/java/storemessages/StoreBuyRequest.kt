package storemessages

import com.google.gson.JsonObject

/**
 * A buy, with the parameters of Store.processBuyInAppProduct: type "subs" buys the offer tagged
 * productId of the subscription group, replacing the subscription previousGroup by strategy;
 * any other type buys the in-app product productId for storeId, itemId, receiverId and
 * exchangeData.
 */
class StoreBuyRequest(
    val storeId: String = "",
    val type: String = "",
    val itemId: String = "",
    val productId: String = "",
    val receiverId: String = "",
    val exchangeData: JsonObject? = null,
    val group: String? = null,
    val previousGroup: String? = null,
    val strategy: String? = null,
)
