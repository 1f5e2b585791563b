package overlay;

import android.app.Activity;
import android.view.View;

import org.apache.cordova.CallbackContext;

import animation.SlideAnimator;
import app.voice.ui.VoiceRecordPanel;
import com.fenrivel.base.voice.recorder.enums.EVoiceRecordAction;
import panel.PanelCallbacks;

/**
 * Hosts the voice recorder panel over the main screen's web view (the composer) and passes the
 * screen's events on to it. Called on the UI thread.
 */
public class OverlayManager {

    private final Activity activity;
    private final PanelCallbacks callbacks;
    private final VoiceRecordPanel panel;
    private boolean permissionHandled;

    public OverlayManager(Activity activity, SlideAnimator animator, PanelCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        // One panel per manager, reused by every show.
        this.panel = new VoiceRecordPanel(animator, callbacks);
    }

    /** Opens the panel under the composer; the recording (or its cancel) answers callback. */
    public void show(View composer, CallbackContext callback, long maxDurationMs) {
        // Any panel still open is cancelled before the new one attaches; the limit is set before
        // attaching.
        panel.cancel(activity, composer);
        panel.setMaxDuration(maxDurationMs);
        panel.attach(composer, activity, activity, callback);
        panel.setPanelVisible(true);
    }

    public boolean isShowing() {
        return panel.isVisible();
    }

    /** Closes the panel; the cancel answers the given callback. */
    public void dismiss(CallbackContext callback, View composer) {
        // Set before cancel so the cancel answers this call's callback rather than the one given
        // to show.
        panel.callback = callback;
        panel.cancel(activity, composer);
    }

    public void onBackPressed(View composer) {
        if (panel.isVisible()) {
            panel.cancel(activity, composer);
            // The host is told only when back closed a visible panel; otherwise nothing happens.
            callbacks.setActive(false);
        }
    }

    public void onConfigurationChanged(View composer) {
        panel.toggle(activity, composer);
    }

    public void onPause() {
        panel.discardIfPermitted(activity);
    }

    /** The microphone was granted after the panel's record button asked for it: record. */
    public void onPermissionGranted(View composer) {
        // A grant that arrives after the panel closed does not start recording.
        if (panel.isVisible()) {
            panel.performAction(activity, EVoiceRecordAction.Record);
        }
    }

    public void setPermissionHandled(boolean handled) {
        permissionHandled = handled;
    }
}
