package com.fenrivel.utils.helpers;

import android.view.Gravity;

/**
 * The app's settings: whether start-up has finished, where the banner goes, the game server's
 * address and the voice service's.
 */
public class SettingsManager {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final SettingsManager instance = new SettingsManager();

    private boolean ready;
    /**
     * Defaults to port 8080 on this device until setApiBaseUrl is called, and keeps the trailing
     * '/' the getter promises. Volatile, so a new address is seen on every thread.
     */
    private volatile String apiBaseUrl = "http://127.0.0.1:8080/";

    public static SettingsManager getInstance() {
        return instance;
    }

    public void markReady(boolean ready) {
        this.ready = ready;
    }

    /** A {@link Gravity} constant for the banner's edge of the screen. */
    public int getBannerPosition() {
        // Fixed at the bottom edge.
        return Gravity.BOTTOM;
    }

    /** The game server's base URL (ends with '/'); it answers the voice-token requests. */
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /** The voice service's API endpoint. */
    public String getVivoxApi() {
        return "https://127.0.0.1/voice/api";
    }

    /** The voice service's SIP domain. */
    public String getVivoxDomain() {
        return "voice.fenrivel.local";
    }

    /** The issuer the voice service knows this game by. */
    public String getVivoxIssuer() {
        return "fenrivel";
    }
}
