package screen

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** A screen's system UI: full screen with the system bars hidden, drawn into the display cutout. */
class ScreenManagement(private val activity: Activity) {

    fun setup() {
        // The cutout mode exists from API 28 (P). Older versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    fun applyFullscreen() {
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly before they hide again, so the screen stays full.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /** Hides the bars again after a pause, which may have shown them. */
    fun refresh() = applyFullscreen()

    /** Hides the bars again once the page is loading. */
    fun onPageLoaded() = applyFullscreen()

    /** Hides the bars again after the keyboard, which shows them, has gone. */
    fun restoreLayout() = applyFullscreen()
}
