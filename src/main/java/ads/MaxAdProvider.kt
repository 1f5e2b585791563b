/*
 * Holds one instance of each ad wrapper, plus the banner's unit id, size and view, and turns each
 * paid MAX impression into a Bundle. That Bundle goes to whichever impression listener was set
 * last.
 */
package ads

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.ads.BannerAds
import app.ads.InterstitialAds
import app.ads.RewardedAds
import com.applovin.mediation.MaxAd
import com.fenrivel.external.ads.core.AdsSizes

/**
 * AdProvider over the AppLovin MAX wrappers in app.ads.
 */
class MaxAdProvider : AdProvider {

    override val bannerAds = BannerAds()
    override val interstitialAds = InterstitialAds()
    override val rewardedAds = RewardedAds()
    override var bannerAdUnitId = ""
    override var bannerSize = AdsSizes.SMART
    override var bannerView: View? = null
    private var impressionListener: AdProvider.ImpressionListener? = null

    override fun setImpressionListener(listener: AdProvider.ImpressionListener?) {
        impressionListener = listener
    }

    // MAX follows the activity lifecycle itself; nothing is forwarded.
    override fun onPause(activity: Activity) {
    }

    override fun onResume(activity: Activity) {
    }

    /**
     * MAX calls this for each paid impression. With no listener set, the Bundle is still built and
     * then dropped. Revenue goes in as a double and the other three values as strings.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        val extras = Bundle()
        extras.putString("adNetwork", ad.networkName)
        extras.putString("adUnit", ad.format.label)
        extras.putString("instanceName", ad.adUnitId)
        extras.putDouble("revenue", ad.revenue)
        impressionListener?.onImpression(extras)
    }
}
