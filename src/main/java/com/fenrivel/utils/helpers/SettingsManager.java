package com.fenrivel.utils.helpers;

import android.view.Gravity;

/** The app's settings: whether start-up has finished, and where the banner goes. */
public class SettingsManager {

    private static final SettingsManager instance = new SettingsManager();

    private boolean ready;

    public static SettingsManager getInstance() {
        return instance;
    }

    public void markReady(boolean ready) {
        this.ready = ready;
    }

    /** A {@link Gravity} constant for the banner's edge of the screen. */
    public int getBannerPosition() {
        return Gravity.BOTTOM;
    }
}
