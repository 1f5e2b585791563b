/*
 * Bridges AppLovin MAX mediation to the Eltetor ads SDK for interstitial and rewarded ads. MAX
 * calls initialize first, which pushes consent and starts the SDK, relaying each status it
 * reports. Each load method builds an SDK ad for the placement, keeps it in a field, and attaches
 * a listener that turns every SDK event into the matching MAX listener call. The show methods
 * later display whatever ad that field holds. Consent is re-sent from the incoming parameters
 * before initialize, every load and every show, and onDestroy drops both stored ads.
 */
package com.eltetor.adapter

import android.app.Activity
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.eltetor.mobileadssdk.EltetorMobileAds
import com.eltetor.mobileadssdk.RewardedAd
import ads.InterstitialAd
import logging.SdkLogger

class EltetorMediationAdapter(appLovinSdk: AppLovinSdk) : MediationAdapterBase(appLovinSdk), MaxInterstitialAdapter, MaxRewardedAdapter {

    private val ADAPTER_LOG_TAG = "BMAS:ADPTR_APP_LOVIN"

    /**
     * Set by each loadInterstitialAd and read by showInterstitialAd; null before the first load
     * and after onDestroy.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set by each loadRewardedAd and read by showRewardedAd; null before the first load and after
     * onDestroy.
     */
    private var rewardedAd: RewardedAd? = null

    // Consent is granted only if the user consented and did not opt out of data sale
    private fun setUserConsents(parameters: MaxAdapterParameters) {
        // When both flags are known they combine: do-not-sell true with consent true gives false.
        // When only one is known, it decides alone. When both are null, nothing is sent, so the
        // SDK keeps whatever consent it was last given.
        val isDoNotSell = parameters.isDoNotSell
        val hasUserConsent = parameters.hasUserConsent()
        if (isDoNotSell != null && hasUserConsent != null) EltetorMobileAds.setUserConsent(!isDoNotSell && hasUserConsent)
        else if (hasUserConsent != null) EltetorMobileAds.setUserConsent(hasUserConsent)
        else if (isDoNotSell != null) EltetorMobileAds.setUserConsent(!isDoNotSell)
    }

    override fun getAdapterVersion(): String = "2.5.0"

    override fun getSdkVersion(): String = EltetorMobileAds.getSdkVersion()

    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        SdkLogger.v(ADAPTER_LOG_TAG, "Initializing Eltetor AppLovin adapter ${getAdapterVersion()}")
        // The server parameters must carry an app_id string; if the key is missing, the cast to a
        // non-null String throws before the SDK is started.
        val appId = parameters.serverParameters.getString("app_id") as String
        // Consent is set before the SDK starts, so it already applies to the SDK's first work.
        setUserConsents(parameters)
        // Each status the SDK reports is forwarded to MAX under the same name. The error is passed
        // on only for a failure; the other statuses send null.
        EltetorMobileAds.initialize(activity, appId, getAdapterVersion(), "AppLovin") { initializationStatus, error ->
            when (initializationStatus) {
                EltetorMobileAds.InitializationStatus.INITIALIZING -> {
                    SdkLogger.v(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter initializing")
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZING, null)
                }
                EltetorMobileAds.InitializationStatus.INITIALIZED_SUCCESS -> {
                    SdkLogger.v(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter initialization successful")
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
                }
                EltetorMobileAds.InitializationStatus.INITIALIZED_FAILURE -> {
                    SdkLogger.v(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter initialization failed: $error")
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error)
                }
            }
        }
    }

    override fun onDestroy() {
        SdkLogger.v(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter destroyed")
        // With both references cleared, a later show call finds null and does nothing until a new
        // load.
        interstitialAd = null
        rewardedAd = null
    }

    override fun loadInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxInterstitialAdapterListener: MaxInterstitialAdapterListener) {
        SdkLogger.v(ADAPTER_LOG_TAG, "Loading Interstitial ad")
        setUserConsents(parameters)
        val placementId = parameters.thirdPartyAdPlacementId
        // Every load builds a new instance and replaces the stored one, so a show acts on the most
        // recent load.
        interstitialAd = InterstitialAd(placementId, activity).apply {
            // The listener is attached inside apply, before load() runs below, so no load event
            // can fire while the ad has no listener.
            setListener(object : InterstitialAd.Listener {
                override fun onAdLoaded(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad loaded")
                    maxInterstitialAdapterListener.onInterstitialAdLoaded()
                }
                override fun onAdLoadFailed(adUnitId: String, errorMessage: String?) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad load failed: $errorMessage")
                    // Each failure path passes its own code: interstitial load 2 and show 1 here,
                    // rewarded load 4 and show 3 below.
                    maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 2, errorMessage))
                }
                override fun onAdShowFailed(adUnitId: String, errorMessage: String?) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad show failed: $errorMessage")
                    maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 1, errorMessage))
                }
                override fun onAdClosed(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad closed")
                    // An SDK close is reported to MAX as the ad being hidden.
                    maxInterstitialAdapterListener.onInterstitialAdHidden()
                }
                override fun onAdClicked(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad clicked")
                    maxInterstitialAdapterListener.onInterstitialAdClicked()
                }
                override fun onAdImpression(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad impression")
                    // MAX is told the ad was displayed only when the SDK reports an impression,
                    // not when show is called.
                    maxInterstitialAdapterListener.onInterstitialAdDisplayed()
                }
            })
        }
        // Loading starts only after the listener is in place, so results from this call reach the
        // MAX listener given to this load.
        interstitialAd?.load()
    }

    override fun loadRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxRewardedAdapterListener: MaxRewardedAdapterListener) {
        SdkLogger.v(ADAPTER_LOG_TAG, "Loading Rewarded ad")
        setUserConsents(parameters)
        val placementId = parameters.thirdPartyAdPlacementId
        rewardedAd = RewardedAd(placementId, activity).apply {
            setListener(object : RewardedAd.Listener {
                override fun onAdLoaded(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad loaded")
                    maxRewardedAdapterListener.onRewardedAdLoaded()
                }
                override fun onAdLoadFailed(adUnitId: String, errorMessage: String?) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad load failed: $errorMessage")
                    // Rewarded failures use codes 4 and 3, which differ from the interstitial
                    // codes above.
                    maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 4, errorMessage))
                }
                override fun onAdShowFailed(adUnitId: String, errorMessage: String?) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad show failed: $errorMessage")
                    maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, 3, errorMessage))
                }
                override fun onAdClosed(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad closed")
                    maxRewardedAdapterListener.onRewardedAdHidden()
                }
                override fun onAdClicked(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad clicked")
                    maxRewardedAdapterListener.onRewardedAdClicked()
                }
                override fun onAdImpression(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId ad impression")
                    maxRewardedAdapterListener.onRewardedAdDisplayed()
                }
                override fun onUserRewarded(adUnitId: String) {
                    SdkLogger.v(ADAPTER_LOG_TAG, "$adUnitId user rewarded")
                    // The reward handed to MAX is built fresh with a fixed label and amount;
                    // nothing from the SDK event is carried into it.
                    maxRewardedAdapterListener.onUserRewarded(object : MaxReward {
                        override fun getLabel(): String = ""
                        override fun getAmount(): Int = 0
                    })
                }
            })
        }
        rewardedAd?.load()
    }

    override fun showInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxInterstitialAdapterListener: MaxInterstitialAdapterListener) {
        SdkLogger.v(ADAPTER_LOG_TAG, "Show Interstitial ad")
        setUserConsents(parameters)
        // The listener passed to show is not used. Display, click and close events reach MAX
        // through the listener attached in loadInterstitialAd. If no ad is stored, the call does
        // nothing.
        interstitialAd?.show()
    }

    override fun showRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, maxRewardedAdapterListener: MaxRewardedAdapterListener) {
        SdkLogger.v(ADAPTER_LOG_TAG, "Show Rewarded ad")
        setUserConsents(parameters)
        // As with interstitials, events come from the listener set at load time, and a null
        // rewardedAd makes this a no-op.
        rewardedAd?.show()
    }
}
