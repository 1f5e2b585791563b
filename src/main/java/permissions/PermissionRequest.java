/*
 * Asks for one runtime permission and reports (granted, deniedForever) to a callback. start
 * answers at once when the permission is held. Otherwise it parks the request in a static slot and
 * asks the system. The activity must pass its results to the static onResult, which takes the
 * parked request, clears the slot and calls back.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import rebus.permissionutils.PermissionEnum;

/**
 * Asks for one runtime permission and calls back with (granted, deniedForever). The activity
 * hands its permission results to {@link #onResult(Activity, int, String[], int[])}.
 */
public class PermissionRequest {

    public interface Callback {
        void onResult(boolean granted, boolean deniedForever);
    }

    private static final int REQUEST_CODE = 100;
    /**
     * Holds the one request awaiting an answer. A second start before the first answer replaces
     * it, so only the later callback hears the result.
     */
    private static PermissionRequest pending;

    private PermissionEnum permission;
    private Callback callback;

    public static PermissionRequest instance() {
        return new PermissionRequest();
    }

    public PermissionRequest permission(PermissionEnum permission) {
        this.permission = permission;
        return this;
    }

    public PermissionRequest onResult(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void start(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, permission.toString()) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true, false);
            return;
        }
        // Parked before asking, so the forwarded result can find it.
        pending = this;
        ActivityCompat.requestPermissions(activity, new String[]{permission.toString()}, REQUEST_CODE);
    }

    public static void onResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = pending;
        if (requestCode != REQUEST_CODE || request == null) {
            return;
        }
        // Cleared before the callback, so the callback may start a new request.
        pending = null;
        // An empty result, as when the dialog is dismissed, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean deniedForever = !granted
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, request.permission.toString());
        request.callback.onResult(granted, deniedForever);
    }
}
