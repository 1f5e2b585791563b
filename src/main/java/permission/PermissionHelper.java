package permission;

import android.Manifest;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenrivel.base.activities.UIActivity;
import com.fenrivel.base.constants.ManifestPermission;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * The page's `enableNotifications` message: answers success when notifications may be shown,
 * otherwise asks for POST_NOTIFICATIONS (request code 3, or 4 once the system no longer shows its
 * dialog) and answers from UIActivity's permission result (onGranted / onDenied).
 */
public class PermissionHelper {
    private final UIActivity activity;
    private CallbackContext callback;
    private boolean asked;

    public PermissionHelper(UIActivity activity) {
        this.activity = activity;
    }

    public void handleCommand(JSONArray input, CallbackContext callbackContext) {
        // Below API 33 there is no runtime permission: notifications are on unless the user
        // turned them off in the settings.
        if (activity.hasPermission(ManifestPermission.NOTIFICATIONS_DEFAULT)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            callbackContext.success();
            return;
        }
        // A newer request replaces an unanswered one; only the latest callback is answered.
        callback = callbackContext;
        // After one request, no rationale means the system will not show its dialog again, so the
        // second code is used.
        boolean dialogGone = asked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
        // asked lives only as long as this helper.
        asked = true;
        activity.requestPermission(dialogGone ? ManifestPermission.NOTIFICATIONS_OPEN_SETTINGS : ManifestPermission.NOTIFICATIONS_DEFAULT);
    }

    public void onGranted() {
        if (callback != null) {
            callback.success();
            // Cleared so a repeated result does not answer twice.
            callback = null;
        }
    }

    public void onDenied() {
        if (callback != null) {
            callback.error("Notifications permission denied");
            callback = null;
        }
    }
}
