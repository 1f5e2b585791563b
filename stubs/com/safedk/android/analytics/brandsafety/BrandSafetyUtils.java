// Stand-in for SafeDK's com.safedk.android.analytics.brandsafety.BrandSafetyUtils (not served): the
// ad-click hooks its build step inserts before activity starts. No ad-safety service here: they record nothing.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.net.Uri;

public class BrandSafetyUtils {

    public static void detectAdClick(Intent intent, String sdkPackage) {
    }

    public static void detectAdClick(Uri uri, String sdkPackage) {
    }
}
