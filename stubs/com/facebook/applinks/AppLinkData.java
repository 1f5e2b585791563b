// Stand-in for Facebook's com.facebook.applinks.AppLinkData (facebook-applinks, not served): only the
// members the app calls. Facebook's servers are not rebuilt, so no deferred app link is ever found.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    /** Answers the handler on a background thread, as the real lookup does: here with no link (null). */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        new Thread(() -> completionHandler.onDeferredAppLinkDataFetched(null)).start();
    }
}
