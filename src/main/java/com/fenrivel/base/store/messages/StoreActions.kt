package com.fenrivel.base.store.messages

/** The actions of the page's store message. */
enum class StoreActions(val value: String) {
    /**
     * Each value is the exact action string the page sends, so the two must match.
     */
    GET("get"),
    BUY("buy"),
    FINISH_TRANSACTIONS("finishTransactions"),
    GET_ACTIVE_SUBSCRIPTIONS("getActiveSubscriptions"),
}
