/*
 * Loads and shows one AppLovin MAX interstitial at a time and relays its events to caller-supplied
 * callbacks. loadInterstitial records the retry count and callbacks, rebuilds the ad through
 * createInterstitial and starts the load; showInterstitial records display callbacks and shows the
 * loaded ad under a placement name. The listener methods translate MAX error codes into
 * AdsErrorStatus values and pass them to the load-failure or display-failure callback, and they
 * report hiding with the ad unit id.
 */
package app.ads

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.fenrivel.external.ads.core.AdsErrorStatus

/**
 * Each load destroys the previous interstitial and replaces it with a new instance for the given
 * ad unit.
 */
class InterstitialAds: MaxAdListener {

    private var adUnitId: String = "";
    private lateinit var interstitialAd: MaxInterstitialAd
    /**
     * The class only stores this value and reads it back through getRetryCount; nothing here
     * counts attempts.
     */
    private var retryCount = 0
    private var onLoadedCallback: (() -> Unit)? = null
    private var onHiddenCallback: ((String) -> Unit)? = null
    private var onLoadFailedCallback: ((AdsErrorStatus) -> Unit)? = null
    private var onDisplayFailedCallback: ((AdsErrorStatus) -> Unit)? = null

    private fun createInterstitial(adUnitId: String, activity: Activity, adRevenueListener: MaxAdRevenueListener) {

        this.adUnitId = adUnitId
        if (this::interstitialAd.isInitialized) interstitialAd.destroy()
        interstitialAd = MaxInterstitialAd(adUnitId, activity)

        // Set the listener to receive callbacks for different ad events
        interstitialAd.setListener(this)
        interstitialAd.setRevenueListener(adRevenueListener)

    }

    fun isReady(): Boolean {

        // Returns false before the first loadInterstitial, when the lateinit field is still unset
        // and reading it would throw.
        return if (!this::interstitialAd.isInitialized) false else interstitialAd.isReady;
    }

    fun loadInterstitial(adUnitId: String, retry: Int, activity: Activity, adRevenueListener: MaxAdRevenueListener, callback: (() -> Unit)?, onFailedCallback: ((AdsErrorStatus) -> Unit)?) {

        if(onFailedCallback != null) {

            // A null failure callback keeps the previous one.
            onLoadFailedCallback = onFailedCallback
        }

        this.retryCount = retry
        // Unlike the failure callback, the loaded callback is replaced even with null, so a load
        // without it clears an earlier one.
        onLoadedCallback = callback

        createInterstitial(adUnitId, activity, adRevenueListener)

        // Load a new ad
        interstitialAd.loadAd()
    }

    fun getRetryCount(): Int {
        return this.retryCount
    }

    /**
     * loadInterstitial must have run first, because interstitialAd is lateinit. Null callbacks
     * keep the ones from an earlier show.
     */
    fun showInterstitial(placement: String, onHiddenCallback: ((String) -> Unit)?, onFailedCallback: ((AdsErrorStatus) -> Unit)?) {

        if(onHiddenCallback != null) {
            this.onHiddenCallback = onHiddenCallback
        }

        if(onFailedCallback != null) {
            this.onDisplayFailedCallback = onFailedCallback
        }

        interstitialAd.showAd(placement)
    }

    override fun onAdLoaded(ad: MaxAd) {

        Log.d("MAX_INTERSTITIALS", "Ad loaded: ${ad.adUnitId}")
        onLoadedCallback?.invoke()

    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

        var resp = AdsErrorStatus.GenericError;

        // 204 becomes NoAdsToShow and -1000 becomes NoConnection; every other code is reported as
        // GenericError.
        when(error.code) {
            204 -> {
                resp = AdsErrorStatus.NoAdsToShow
            }
            -1000 -> {
                resp = AdsErrorStatus.NoConnection
            }
        }

        if(onLoadFailedCallback != null) {

            onLoadFailedCallback!!(resp)

        }

    }

    override fun onAdDisplayed(ad: MaxAd) {


        Log.d("MAX_INTERSTITIALS", "Ad displayed: ${ad.adUnitId}")

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

        var resp = AdsErrorStatus.GenericError;

        // Uses the same mapping as load failures, but reports through the display-failure callback
        // set by showInterstitial.
        when(error.code) {
            204 -> {
                resp = AdsErrorStatus.NoAdsToShow
            }
            -1000 -> {
                resp = AdsErrorStatus.NoConnection
            }
        }

        if(onDisplayFailedCallback != null) {

            onDisplayFailedCallback!!(resp)

        }
    }

    override fun onAdClicked(ad: MaxAd) {

        Log.d("MAX_INTERSTITIALS", "Ad clicked: ${ad.adUnitId}")

    }

    override fun onAdHidden(ad: MaxAd) {


        // Interstitial ad is hidden
        Log.d("MAX_INTERSTITIALS", "Ad hidden: ${ad.adUnitId}")

        if(onHiddenCallback != null) {
            onHiddenCallback!!(ad.adUnitId)
        }

    }
}
