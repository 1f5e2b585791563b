package notifications

/** The page's `localNotification` message: `{"action":"set"|"remove","data":{...}}` (Gson). */
class LocalNotificationMessage(
    val action: String = "",
    val data: LocalNotificationData = LocalNotificationData(),
)
