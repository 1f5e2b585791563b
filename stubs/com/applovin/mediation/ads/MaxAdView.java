// Stand-in for the AppLovin MAX SDK's com.applovin.mediation.ads.MaxAdView (not served): an empty
// banner view whose load is answered by StandInAdService, with the paid impression after it.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** The stand-in loads once per loadAd; it has nothing to refresh. */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        Integer failure = StandInAdService.takeLoadFailure();
        StandInAdService.post(() -> {
            if (listener == null) {
                return;
            }
            if (failure != null) {
                listener.onAdLoadFailed(adUnitId, StandInAdService.error(failure));
                return;
            }
            MaxAd ad = StandInAdService.ad(adUnitId, MaxAdFormat.BANNER);
            listener.onAdLoaded(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
    }
}
