/*
 * Reads one ad request from the page, then runs the matching AdProvider call on the UI thread and
 * answers the Cordova callback, either at once or from a result lambda the provider calls later.
 * The banner actions share the static UIActivity.bannerWanted flag. The interstitial and rewarded
 * ad objects keep their own ready state and retry counts, which fail reports back. fail builds the
 * error object and json builds the reward object.
 */
package com.fenrivel.base.messages.ads;

import android.app.Activity;
import android.view.View;

import ads.AdProvider;
import callbacks.RewardCallback;

import com.fenrivel.base.activities.UIActivity;
import com.fenrivel.external.ads.core.AdsErrorStatus;
import com.fenrivel.external.ads.core.AdsSizes;
import com.fenrivel.utils.helpers.AdBannerExtKt;
import com.fenrivel.utils.helpers.SettingsManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import kotlin.Unit;

/**
 * The page's "admob" message, {"action": ..., ...}, run through AdProvider on the UI thread:
 * showBanner {adUnitId, size: "SMART" | "MREC"} answers once the banner loaded, hideBanner at once;
 * loadInterstitial {adUnitId, retry} once loaded, showInterstitial {placement} with the ad unit id
 * once it is closed; loadRewarded {adUnitId, retry} at once, showRewarded {placement} with
 * {granted, adUnitId, amount, network}. A failure answers {status: the AdsErrorStatus name, retry:
 * the retry given with the load}, so the page can load again with retry + 1.
 */
public class AdsMessage {

    /**
     * Fetched from Koin once, when this AdsMessage is built, so every action of this instance goes
     * through the same provider.
     */
    private final AdProvider adProvider = KoinJavaComponent.get(AdProvider.class);

    public void handle(CallbackContext callback, JSONArray args, Activity activity, View webView) throws JSONException {
        // All fields are read on the calling thread before the hop to the UI thread. A missing
        // action makes getString throw here, so nothing runs; a missing adUnitId or placement
        // becomes "" and a missing retry becomes 0.
        JSONObject message = args.getJSONObject(0);
        String action = message.getString("action");
        String adUnitId = message.optString("adUnitId");
        String placement = message.optString("placement");
        int retry = message.optInt("retry");

        // handle returns as soon as this is queued, so the callback is always answered later from
        // the UI thread.
        activity.runOnUiThread(() -> {
            switch (action) {
                case "showBanner":
                    UIActivity.bannerWanted = true;
                    // Any banner already shown is hidden first, so the new ad unit id and size go
                    // to a fresh banner.
                    AdBannerExtKt.hideAdBanner(activity, webView, adProvider, true, null);
                    adProvider.setBannerAdUnitId(adUnitId);
                    // Only the exact string "MREC" picks MREC; a missing or other size, such as
                    // "mrec", falls back to SMART.
                    adProvider.setBannerSize("MREC".equals(message.optString("size")) ? AdsSizes.MREC : AdsSizes.SMART);
                    AdBannerExtKt.showAdBanner(activity, webView, adProvider, SettingsManager.getInstance().getBannerPosition(), status -> {
                        // A null status means the banner loaded. Banners keep no retry count here,
                        // so a failure reports retry 0.
                        if (status == null) {
                            callback.success();
                            return Unit.INSTANCE;
                        }
                        return fail(callback, status, 0);
                    });
                    break;
                case "hideBanner":
                    UIActivity.bannerWanted = false;
                    AdBannerExtKt.hideAdBanner(activity, webView, adProvider, true, null);
                    callback.success();
                    break;
                case "loadInterstitial":
                    // A failure reports the count read back from the interstitial object at that
                    // moment, not the retry sent with this message.
                    adProvider.getInterstitialAds().loadInterstitial(adUnitId, retry, activity, adProvider, () -> {
                        callback.success();
                        return Unit.INSTANCE;
                    }, status -> fail(callback, status, adProvider.getInterstitialAds().getRetryCount()));
                    break;
                case "showInterstitial":
                    // Showing with nothing loaded fails at once with NoAdsToShow, without calling
                    // the provider.
                    if (!adProvider.getInterstitialAds().isReady()) {
                        fail(callback, AdsErrorStatus.NoAdsToShow, adProvider.getInterstitialAds().getRetryCount());
                        break;
                    }
                    adProvider.getInterstitialAds().showInterstitial(placement, closedAdUnitId -> {
                        callback.success(closedAdUnitId);
                        return Unit.INSTANCE;
                    }, status -> fail(callback, status, adProvider.getInterstitialAds().getRetryCount()));
                    break;
                case "loadRewarded":
                    // Answered before the load finishes, so a failed rewarded load never reaches
                    // this callback.
                    adProvider.getRewardedAds().loadRewarded(adUnitId, retry, activity, adProvider);
                    callback.success();
                    break;
                case "showRewarded":
                    if (!adProvider.getRewardedAds().isReady()) {
                        fail(callback, AdsErrorStatus.NoAdsToShow, adProvider.getRewardedAds().getRetryCount());
                        break;
                    }
                    // The four reward values become one object with named fields, such as
                    // {"granted":true,"amount":10}.
                    RewardCallback<Boolean, String, Integer, String, Unit> onReward = (granted, rewardedAdUnitId, amount, network) -> {
                        callback.success(json("granted", granted, "adUnitId", rewardedAdUnitId, "amount", amount, "network", network));
                        return Unit.INSTANCE;
                    };
                    adProvider.getRewardedAds().showRewarded(placement, onReward,
                            status -> fail(callback, status, adProvider.getRewardedAds().getRetryCount()));
                    break;
                default:
                    // An unknown action gets a plain string, not the {status, retry} object the
                    // other failures send.
                    callback.error("Unknown ads action: " + action);
            }
        });
    }

    /**
     * Returns Unit so it can be the whole body of the Kotlin status lambdas. For example,
     * NoAdsToShow with a count of 2 sends {"status":"NoAdsToShow","retry":2}.
     */
    private static Unit fail(CallbackContext callback, AdsErrorStatus status, int retry) {
        callback.error(json("status", status.name(), "retry", retry));
        return Unit.INSTANCE;
    }

    /**
     * Takes key, value pairs in turn. Each key must be a String and the count must be even, or the
     * cast or the index throws. The keys go through a HashMap, so their order in the JSON is not
     * kept.
     */
    private static JSONObject json(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }
}
