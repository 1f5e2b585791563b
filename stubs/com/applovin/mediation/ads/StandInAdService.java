// Part of the stand-in for the AppLovin MAX SDK (not served); the SDK has no such class. It is the
// plain ad service behind the stand-in's ad classes: every load fills, on the main thread, unless a
// test's own call to failNextLoad makes the next load fail with the code it gives.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public final class StandInAdService {
    /** MAX's code for showing a full-screen ad that has not loaded. */
    static final int AD_NOT_READY = -24;

    private static Integer nextLoadFailure;

    private StandInAdService() {
    }

    /** The next load of any ad fails with errorCode (MAX codes: 204 no fill, -1000 network error). */
    public static synchronized void failNextLoad(int errorCode) {
        nextLoadFailure = errorCode;
    }

    static synchronized Integer takeLoadFailure() {
        Integer code = nextLoadFailure;
        nextLoadFailure = null;
        return code;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static MaxAd ad(String adUnitId, MaxAdFormat format) {
        return new MaxAd() {
            public String getAdUnitId() { return adUnitId; }
            public MaxAdFormat getFormat() { return format; }
            // These are fixed values here. MAX reports the network that filled the ad and that
            // impression's revenue.
            public String getNetworkName() { return "AppLovin"; }
            public double getRevenue() { return 0.0; }
        };
    }

    static MaxError error(int code) {
        return new MaxError() {
            public int getCode() { return code; }
            public String getMessage() { return "Ad failed with code " + code; }
        };
    }

    /** An interstitial or rewarded ad: a show reports displayed, the paid impression, then hidden. */
    public abstract static class FullscreenAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        MaxAdListener listener;
        private MaxAdRevenueListener revenueListener;
        private MaxAd loaded;

        FullscreenAd(String adUnitId, MaxAdFormat format) {
            this.adUnitId = adUnitId;
            this.format = format;
        }

        public void setRevenueListener(MaxAdRevenueListener revenueListener) {
            this.revenueListener = revenueListener;
        }

        public boolean isReady() {
            return loaded != null;
        }

        public void loadAd() {
            Integer failure = takeLoadFailure();
            post(() -> {
                if (listener == null) {
                    return;
                }
                if (failure != null) {
                    loaded = null;
                    listener.onAdLoadFailed(adUnitId, error(failure));
                } else {
                    loaded = ad(adUnitId, format);
                    listener.onAdLoaded(loaded);
                }
            });
        }

        public void showAd(String placement) {
            MaxAd shown = loaded;
            loaded = null;
            post(() -> {
                if (listener == null) {
                    return;
                }
                if (shown == null) {
                    listener.onAdDisplayFailed(ad(adUnitId, format), error(AD_NOT_READY));
                    return;
                }
                listener.onAdDisplayed(shown);
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(shown);
                }
                beforeHidden(shown);
                listener.onAdHidden(shown);
            });
        }

        void beforeHidden(MaxAd ad) {
        }
    }
}
