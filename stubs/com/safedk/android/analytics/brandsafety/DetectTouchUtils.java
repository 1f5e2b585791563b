// Stand-in for SafeDK's com.safedk.android.analytics.brandsafety.DetectTouchUtils (not served): the
// touch hook its build step inserts into activities. No ad-safety service here: it records nothing.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {

    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }
}
