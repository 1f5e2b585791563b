package com.fenrivel.base.store

/**
 * A product the page asks for: type is "inapp" or "subs"; product.id is the Play product id of an
 * in-app product, or the offer tag of a subscription offer, whose Play product id is group.
 * Defaults let Gson leave out missing fields.
 */
class StoreProduct(
    val type: String = "",
    val product: Product = Product(),
    val group: String? = null,
) {
    /**
     * Every parameter has a default, which gives Gson a no-argument constructor that keeps these
     * defaults.
     */
    class Product(
        val id: String = "",
    )
}
