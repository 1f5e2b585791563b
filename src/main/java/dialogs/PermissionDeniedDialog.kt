/*
 * Shows a dialog after a permission request is refused, with a message chosen by request code and
 * a button that opens this app's system settings page. The cancel button has no action, and
 * whether the activity is finishing is passed on to PermissionDialog.
 */
package dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.fenrivel.utils.helpers.PermissionDialog
import resources.R

/** Tells that a permission was denied and offers the app's settings page to grant it there. */
object PermissionDeniedDialog {

    /** [requestCode]: 1 storage and camera, 2 microphone, 3 and 4 notifications. */
    fun show(requestCode: Int, context: Context, activity: Activity) {
        // Any code other than 1 or 2, not only 3 and 4, gets the notifications message.
        val message = when (requestCode) {
            1 -> R.string.permission_denied_storage
            2 -> R.string.permission_denied_voice
            else -> R.string.permission_denied_notifications
        }
        PermissionDialog.show(
            context.getString(R.string.permission_denied_title),
            context.getString(message),
            context.getString(R.string.permission_denied_open_settings),
            Runnable {
                // The package URI makes the settings action open this app's own details page
                // rather than a general list.
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)))
            },
            context.getString(android.R.string.cancel),
            null,
            context,
            activity.isFinishing
        )
    }
}
