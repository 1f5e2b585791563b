// Stand-in for the AppLovin MAX SDK's com.applovin.mediation.ads.MaxRewardedAd (not served), served
// by StandInAdService: one instance per ad unit, and a show rewards the user before it is hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends StandInAdService.FullscreenAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return INSTANCES.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void beforeHidden(MaxAd ad) {
        // No reward is configured for the ad unit: MAX then reports an empty label and amount 0.
        ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
            public String getLabel() { return ""; }
            public int getAmount() { return 0; }
        });
    }
}
