// Stand-in for the voice SDK's com.vivox.sdk.JniHelpers (the native SDK is not served): the
// native layer's set-up, which VivoxClient calls before the first request.
package com.vivox.sdk;

import android.content.Context;

public final class JniHelpers {

    private JniHelpers() {
    }

    /** There is no native library to load behind the stand-in voice service; set-up succeeds. */
    public static boolean init(Context context, Object unused, String[] modules) {
        return true;
    }
}
