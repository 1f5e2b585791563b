package com.fenrivel.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The page's key-value store, kept in its own SharedPreferences file so that it lasts across
 * restarts. The Application calls {@link #init(Context)} before any page message arrives.
 */
public class AppStorage {

    /**
     * This is the single shared instance. preferences is null until init, so any call before it
     * throws NullPointerException.
     */
    public static final AppStorage instance = new AppStorage();

    private SharedPreferences preferences;

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when the key holds none. */
    public String getItem(String key) {
        // A missing key and a key stored as "" read the same.
        return preferences.getString(key, "");
    }

    public void setItem(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void removeItem(String key) {
        preferences.edit().remove(key).apply();
    }
}
