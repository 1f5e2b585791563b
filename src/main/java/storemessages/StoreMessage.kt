package storemessages

/** The page's store message: an action and its request as JSON text. */
class StoreMessage(
    val action: String = "",
    val data: String = "",
)
