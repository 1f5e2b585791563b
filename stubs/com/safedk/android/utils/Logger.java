// Stand-in for SafeDK's com.safedk.android.utils.Logger (not served): the d(String) call that
// SafeDK's build-time instrumentation leaves in the code, written to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
