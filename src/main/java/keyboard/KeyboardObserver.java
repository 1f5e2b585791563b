package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Watches the soft keyboard: on each layout pass it compares the window's visible frame with the
 * root view's height and reports (visible, keyboard height in px) when that changes. The host keeps
 * the last reported state in {@link #visible} and {@link #height}.
 */
public class KeyboardObserver {

    public interface Listener {
        void onKeyboardChanged(boolean visible, int height);
    }

    public boolean visible;
    public int height;

    private final Activity activity;
    private boolean paused;

    public KeyboardObserver(Activity activity) {
        this.activity = activity;
    }

    public void observe(View view, Listener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (paused) {
                // Reports start again on the first layout pass with the window shown.
                if (view.getWindowVisibility() != View.VISIBLE) {
                    return;
                }
                paused = false;
            }
            View root = activity.getWindow().getDecorView();
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            // Pixels of the window hidden below the visible frame, e.g. root 2000, frame bottom
            // 1200 gives 800.
            int hidden = root.getHeight() - frame.bottom;
            // Anything up to 15% of the root's height counts as no keyboard; at 2000 px the
            // threshold is 300.
            boolean shown = hidden > root.getHeight() * 0.15;
            int keyboardHeight = shown ? hidden : 0;
            // Reports only changes against visible and height, which the host updates.
            if (shown != visible || keyboardHeight != height) {
                listener.onKeyboardChanged(shown, keyboardHeight);
            }
        });
    }

    /** Stops the reports while the activity is paused. */
    public void pause() {
        paused = true;
    }
}
