/*
 * Builds AppLovin MAX banner views in two shapes, a full-width adaptive banner wrapped in a
 * FrameLayout or a fixed 300x250 dp MREC view, and acts as the MAX listener for both.
 * createBannerView stores the caller's callbacks, recreates the matching MaxAdView through a
 * private create method, sizes it, starts auto-refresh and loads it. Load results come back
 * through onAdLoaded and onAdLoadFailed, which feed the one shared pair of callbacks whichever
 * view fired. onAdHidden tears down both views.
 */
package app.ads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.fenrivel.external.ads.core.AdsErrorStatus
import com.fenrivel.external.ads.core.AdsSizes

class BannerAds: MaxAdViewAdListener {

    private lateinit var bottomBannerAdView: MaxAdView
    private lateinit var mrecBannerAdView: MaxAdView
    /**
     * Both views share this callback, so a load of either shape reports to whichever callback was
     * stored last.
     */
    private var onLoadedCallback: ((String) -> Unit)? = null
    private var onFailedCallback: ((AdsErrorStatus) -> Unit)? = null

    private fun createBottomBanner(adUnitId: String, activity: Activity, adRevenueListener: MaxAdRevenueListener) {

        // Any previous view of this shape is destroyed before the field is overwritten, so this
        // object holds at most one bottom banner at a time.
        if (this::bottomBannerAdView.isInitialized) bottomBannerAdView.destroy()
        bottomBannerAdView = MaxAdView(adUnitId, activity)
        bottomBannerAdView.setListener(this)
        bottomBannerAdView.setRevenueListener(adRevenueListener)

    }

    private fun createMrecBanner(adUnitId: String, activity: Activity, adRevenueListener: MaxAdRevenueListener) {

        if (this::mrecBannerAdView.isInitialized) mrecBannerAdView.destroy()
        mrecBannerAdView = MaxAdView(adUnitId, activity)
        mrecBannerAdView.setListener(this)
        mrecBannerAdView.setRevenueListener(adRevenueListener)
    }

    fun createBannerView(adUnitId: String,  activity: Activity, adSize: AdsSizes?, callback: ((String) -> Unit)?, onBannerFailedCallback: ((AdsErrorStatus) -> Unit)?, adRevenueListener: MaxAdRevenueListener): View {

        // Null callbacks leave any earlier ones in place rather than clearing them.
        if(onBannerFailedCallback != null) {
            onFailedCallback = onBannerFailedCallback
        }

        if(callback != null) {

            onLoadedCallback = callback
        }

        // A null adSize is not SMART, so it takes the MREC branch.
        if(adSize == AdsSizes.SMART) {

            createBottomBanner(adUnitId, activity, adRevenueListener)
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            // The adaptive height comes in dp and is converted to pixels for the activity's
            // density; for example, 50 dp at density 2.0 gives 100 px.
            val heightPx = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).height)

            bottomBannerAdView.layoutParams = FrameLayout.LayoutParams(width, heightPx)

            val rootView = FrameLayout(activity.applicationContext)

            // addView throws if the child already has a parent, so any existing parent releases
            // the view first.
            if (bottomBannerAdView.parent != null) {
                (bottomBannerAdView.parent as ViewGroup).removeView(bottomBannerAdView)
            }
            rootView.addView(bottomBannerAdView)

            // Load the ad
            bottomBannerAdView.startAutoRefresh()
            bottomBannerAdView.loadAd()

            return rootView

        } else {

            createMrecBanner(adUnitId, activity, adRevenueListener)
            // Both sides are converted from dp, so at a density of 3.0 the MREC is 900 by 750 px.
            val widthPx = AppLovinSdkUtils.dpToPx(activity, 300)
            val heightPx = AppLovinSdkUtils.dpToPx(activity, 250)
            mrecBannerAdView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)

            mrecBannerAdView.startAutoRefresh()
            mrecBannerAdView.loadAd()

            // The MREC view is returned bare, while the adaptive banner is returned inside its
            // wrapper FrameLayout.
            return mrecBannerAdView

        }
    }

    override fun onAdLoaded(ad: MaxAd) {

        if(onLoadedCallback != null) {

            // Passes the ad unit id so one callback can tell which unit loaded.
            onLoadedCallback!!(ad.adUnitId)
        }

        Log.d("MAX_BANNERS", "Ad loaded: ${ad.adUnitId}")

    }

    override fun onAdDisplayed(ad: MaxAd) {

        Log.d("MAX_BANNERS", "Ad displayed: ${ad.adUnitId}")
    }
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

        var resp = AdsErrorStatus.GenericError;

        // Codes 204 and -1000 map to specific statuses; any other code stays GenericError.
        when(error.code) {
            204 -> {
                resp = AdsErrorStatus.NoAdsToShow
            }
            -1000 -> {
                resp = AdsErrorStatus.NoConnection
            }
        }

        onFailedCallback?.invoke(resp)

        Log.d("MAX_BANNERS", "Ad loaded failed: $adUnitId with reason: ${error.code}")
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

    }

    override fun onAdClicked(ad: MaxAd) {

        Log.d("MAX_BANNERS", "Ad clicked: ${ad.adUnitId}")

    }

    override fun onAdExpanded(ad: MaxAd) {

    }

    override fun onAdCollapsed(ad: MaxAd) {

    }

    /**
     * Hiding either banner stops and destroys both that were created, so both must be created
     * again through createBannerView before reuse.
     */
    override fun onAdHidden(ad: MaxAd) {

        if (this::bottomBannerAdView.isInitialized) bottomBannerAdView.stopAutoRefresh()
        if (this::mrecBannerAdView.isInitialized) mrecBannerAdView.stopAutoRefresh()


        if (this::bottomBannerAdView.isInitialized) bottomBannerAdView.destroy()
        if (this::mrecBannerAdView.isInitialized) mrecBannerAdView.destroy()

        Log.d("MAX_BANNERS", "Ad hidden: ${ad.adUnitId}")
    }

}
