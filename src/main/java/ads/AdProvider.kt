package ads

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.ads.BannerAds
import app.ads.InterstitialAds
import app.ads.RewardedAds
import com.applovin.mediation.MaxAdRevenueListener
import com.fenrivel.external.ads.core.AdsSizes

/**
 * The app's ads: one banner, interstitial and rewarded wrapper, with itself as their revenue
 * listener, turning each paid impression into the Bundle the impression listener receives.
 */
interface AdProvider : MaxAdRevenueListener {

    val bannerAds: BannerAds
    val interstitialAds: InterstitialAds
    val rewardedAds: RewardedAds

    /** Ad unit and size of the banner the page asked for; AdBannerExt creates the banner from them. */
    var bannerAdUnitId: String
    var bannerSize: AdsSizes

    /** The banner AdBannerExt placed, kept while it is hidden so showing it again needs no new load. */
    var bannerView: View?

    fun setImpressionListener(listener: ImpressionListener?)

    /**
     * Called from the hosting activity's own onPause; an implementation may do nothing here.
     */
    fun onPause(activity: Activity)

    fun onResume(activity: Activity)

    /**
     * Receives "adNetwork", "adUnit" (the ad format), "instanceName" (the ad unit id) and "revenue".
     */
    fun interface ImpressionListener {
        // Revenue arrives as a double and the other three values as strings.
        fun onImpression(extras: Bundle)
    }
}
