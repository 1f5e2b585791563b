package notifications

/**
 * One local notification, as the page sends it (Gson): `delay` is in seconds from now; `payload`
 * comes back to the page as the launch parameter `data` when the notification is tapped.
 */
class LocalNotificationData(
    val id: Int = 0,
    val title: String = "",
    val body: String = "",
    val delay: Long = 0,
    val channel: String = "",
    val payload: String? = null,
)
