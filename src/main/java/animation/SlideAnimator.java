package animation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import org.apache.cordova.CordovaWebView;

import keyboard.KeyboardObserver;

/**
 * Moves the main screen's web view: keeps it hidden from attach until the splash is gone (reveal),
 * and slides it up or down by an offset (the keyboard's or the voice recorder panel's height),
 * never leaving it under a keyboard that shows.
 */
public class SlideAnimator {

    private final KeyboardObserver keyboard;
    private final long duration;

    public SlideAnimator(Context context, KeyboardObserver keyboard) {
        this.keyboard = keyboard;
        // The platform's short animation time, in milliseconds, used by both reveal and every
        // slide.
        this.duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void attach(View view) {
        // Transparent but still laid out, so reveal only has to fade it in.
        view.setAlpha(0f);
    }

    public void reveal(CordovaWebView webView) {
        webView.getView().animate().alpha(1f).setDuration(duration);
    }

    /** Moves the view offsetPx up from its place for Gravity.TOP (down for BOTTOM); 0 puts it back. */
    public void setOffset(View view, int offsetPx, int gravity) {
        // With the keyboard up, the view moves at least the keyboard's height. For example, a 300
        // px offset under a 700 px keyboard moves 700 px.
        int offset = keyboard.visible ? Math.max(offsetPx, keyboard.height) : offsetPx;
        // Only the vertical gravity bits count; anything but BOTTOM moves the view up.
        boolean down = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        view.animate().translationY(down ? offset : -offset).setDuration(duration);
    }

    public void slide(View view, int offsetPx, int gravity) {
        setOffset(view, offsetPx, gravity);
    }
}
