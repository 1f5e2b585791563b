package storemessages

import com.fenrivel.base.store.StoreProduct

/** The products whose details the page asks for. */
class StoreGetRequest(
    val productIds: List<StoreProduct> = emptyList(),
)
