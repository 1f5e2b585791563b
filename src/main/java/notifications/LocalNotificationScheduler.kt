/*
 * Packs a notification's fields into a broadcast intent for LocalNotificationReceiver and arms an
 * elapsed-realtime alarm for it, and cancel later finds that alarm again by id. Both sides build
 * the PendingIntent with request code id on the same receiver component, which lets cancel match
 * it without knowing the extras.
 */
package notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat

/** Schedules local notifications with AlarmManager; LocalNotificationReceiver shows them when due. */
object LocalNotificationScheduler {

    @JvmStatic
    fun schedule(context: Context, title: String, body: String, delay: Long, id: Int, channel: String, payload: String?) {
        val intent = Intent(context, LocalNotificationReceiver::class.java)
            .putExtra(LocalNotificationReceiver.EXTRA_ID, id)
            .putExtra(LocalNotificationReceiver.EXTRA_TITLE, title)
            .putExtra(LocalNotificationReceiver.EXTRA_BODY, body)
            .putExtra(LocalNotificationReceiver.EXTRA_CHANNEL, channel)
            .putExtra(LocalNotificationReceiver.EXTRA_PAYLOAD, payload)
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // delay is in seconds, so a delay of 30 fires 30 000 ms from now on the boot clock, which
        // keeps counting in deep sleep and ignores wall-clock changes. set lets the system batch
        // the alarm, so the time is not exact.
        alarms.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delay * 1000,
            PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
    }

    /** Drops the pending notification with this id and removes it if it is shown. */
    @JvmStatic
    fun cancel(context: Context, id: Int) {
        val intent = Intent(context, LocalNotificationReceiver::class.java)
        val pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        if (pending != null) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
            pending.cancel()
        }
        NotificationManagerCompat.from(context).cancel(id)
    }
}
