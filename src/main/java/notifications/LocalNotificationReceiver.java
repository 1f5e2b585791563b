/*
 * Runs when a scheduled alarm's broadcast arrives. It reads the extras LocalNotificationScheduler
 * packed, ensures the channel exists on API 26 and up, posts the notification and then marks it
 * sent in preferences. One id keys the notification, its tap PendingIntent and the preference
 * entry, so a later notification with the same id replaces the earlier one.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenrivel.utils.helpers.AppPreferences;

/**
 * Shows a local notification when its alarm fires, and records notification_sent_<id> in the app's
 * preferences (UIActivity clears those keys on resume). A tap opens the app with the payload as the
 * launch parameter "data".
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * Extra keys shared with LocalNotificationScheduler, which writes them into the broadcast.
     */
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_PAYLOAD = "payload";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String channel = intent.getStringExtra(EXTRA_CHANNEL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Re-creating an existing channel changes nothing but its name, so this can run on
            // every broadcast; the channel id doubles as the name shown in settings.
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent.getStringExtra(EXTRA_PAYLOAD) != null) {
            open.putExtra("data", intent.getStringExtra(EXTRA_PAYLOAD));
        }
        // FLAG_UPDATE_CURRENT replaces the stored extras when the same id is posted again, so a
        // tap carries the newest payload.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_BODY))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(context).notify(id, notification.build());

        AppPreferences.INSTANCE.getPreferences().edit().putBoolean("notification_sent_" + id, true).apply();
    }
}
