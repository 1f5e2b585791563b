/*
 * Loads and shows an AppLovin MAX rewarded ad and reports the outcome through a RewardCallback
 * that receives whether a reward was granted, the ad unit id, the amount and the network name.
 * showRewarded resets the reward state. onAdHidden reloads the ad and schedules a report one
 * second later on the main looper. onUserRewarded either cancels that pending report and reports
 * the real amount at once, or, if the ad is not yet hidden, only marks the reward. Load and
 * display failures share one failure callback.
 */
package app.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.fenrivel.external.ads.core.AdsErrorStatus
import callbacks.RewardCallback

class RewardedAds:MaxRewardedAdListener {

    private lateinit var rewardedAd: MaxRewardedAd
    private var retryCount = 0
    private var onRewardCallback: RewardCallback<Boolean, String, Int, String, Unit>? = null
    private var onFailedCallback: ((AdsErrorStatus) -> Unit)? = null
    /**
     * onUserRewarded sets this flag and each showRewarded resets it; its value is read when a
     * report is sent.
     */
    private var rewardGranted: Boolean = false
    /**
     * This is non-null once onAdHidden has run since the last showRewarded; onUserRewarded uses it
     * to tell whether the hide has already happened.
     */
    private var delayedRewardReport: Runnable? = null
    private val tag = "MAX_BANNERS"
    private var handler = Handler(Looper.getMainLooper())

    private fun createRewardedAd(adUnitId: String, activity: Activity, adRevenueListener: MaxAdRevenueListener) {

        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity)
        rewardedAd.setListener(this)
        rewardedAd.setRevenueListener(adRevenueListener)
    }

    fun isReady(): Boolean {

        return if (!this::rewardedAd.isInitialized) false else rewardedAd.isReady;
    }

    fun loadRewarded(adUnitId: String, retry: Int, activity: Activity, adRevenueListener: MaxAdRevenueListener) {

        createRewardedAd(adUnitId, activity, adRevenueListener)

        this.retryCount = retry

        rewardedAd.loadAd()

    }

    fun getRetryCount(): Int {
        return this.retryCount
    }

    fun showRewarded(placement: String, onRewardedCallback:  RewardCallback<Boolean, String, Int, String, Unit>?, onFailedCallback: ((AdsErrorStatus) -> Unit)?) {

        if(onRewardedCallback != null) {
            this.onRewardCallback = onRewardedCallback
        }

        if(onFailedCallback != null) {
            this.onFailedCallback = onFailedCallback
        }

        rewardGranted = false
        delayedRewardReport = null

        rewardedAd.showAd(placement)
    }

    override fun onAdLoaded(ad: MaxAd) {
        Log.d(tag, "Ad loaded: ${ad.adUnitId}")

    }

    override fun onAdDisplayed(ad: MaxAd) {
        Log.d(tag, "Ad displayed: ${ad.adUnitId}")

    }

    override fun onAdHidden(ad: MaxAd) {
        Log.d(tag, "Ad hidden: ${ad.adUnitId}")

        // Starts the next load as soon as the ad closes, so isReady can become true again before
        // the caller shows the next one.
        rewardedAd.loadAd();

        // Reports amount 0; when the reward arrived before the hide, rewardGranted is already true
        // here, so the callback gets true with amount 0.
        delayedRewardReport = Runnable {
            onRewardCallback?.invoke(rewardGranted, ad.adUnitId, 0, ad.networkName)
        }

        // Run the task after 1 second
        handler.postDelayed(delayedRewardReport!!, 1000)


    }

    override fun onAdClicked(ad: MaxAd) {
        Log.d(tag, "Ad clicked: ${ad.adUnitId}")

    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        var resp = AdsErrorStatus.GenericError;

        when(error.code) {
            204 -> {
                resp = AdsErrorStatus.NoAdsToShow
            }
            -1000 -> {
                resp = AdsErrorStatus.NoConnection
            }
        }

        Log.d(tag, "Ad loaded failed: $adUnitId with error: ${error.code}")

        if(onFailedCallback != null) {

            onFailedCallback!!(resp)
        }
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // A display failure also starts a fresh load before the failure is reported.
        rewardedAd.loadAd()

        var resp = AdsErrorStatus.GenericError;

        when(error.code) {
            204 -> {
                resp = AdsErrorStatus.NoAdsToShow
            }
            -1000 -> {
                resp = AdsErrorStatus.NoConnection
            }
        }

        if(onFailedCallback != null) {
            onFailedCallback!!(resp)
        }

    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {

        Log.d(tag, "Ad rewarded : ${ad.adUnitId} with error: ${reward.amount}")


        rewardGranted = true;

        // Example: a hide at 0 ms posts the report for 1000 ms; a reward at 300 ms removes that
        // report and sends true with the actual amount instead.
        if(delayedRewardReport != null) {
            handler.removeCallbacks(delayedRewardReport!!)

            onRewardCallback?.invoke(rewardGranted, ad.adUnitId, reward.amount, ad.networkName)
        }
    }

}
