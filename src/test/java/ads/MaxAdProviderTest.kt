/*
 * Robolectric tests of MaxAdProvider's interstitial, rewarded and banner paths. Each test drives
 * the provider, then runs the paused main looper so that posted load and show callbacks fire
 * before asserting. Impressions are collected through the provider's impression listener, which is
 * set in the constructor, so every test sees its ad-revenue extras.
 */
package ads

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import callbacks.RewardCallback
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.StandInAdService
import com.fenrivel.external.ads.core.AdsErrorStatus
import com.fenrivel.external.ads.core.AdsSizes
import com.fenrivel.utils.helpers.hideAdBanner
import com.fenrivel.utils.helpers.showAdBanner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MaxAdProviderTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val provider = MaxAdProvider()
    private val impressions = ArrayList<Bundle>()

    /**
     * Runs after the property initializers above, so impressions already exists when the listener
     * is set.
     */
    init {
        provider.setImpressionListener { impressions.add(it) }
    }

    /**
     * Runs only tasks already due on the main looper, without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun interstitialLoadsShowsReachesHiddenAndReportsItsImpression() {
        val ads = provider.interstitialAds
        var loaded = false
        var hidden: String? = null
        // The arguments are the unit id, 0, the activity, the provider, an on-loaded callback and
        // a null error callback.
        ads.loadInterstitial("inter-unit", 0, activity, provider, { loaded = true }, null)
        idle()
        assertTrue(loaded && ads.isReady())

        // The hidden callback receives the unit id, so "inter-unit" shows the close was reported
        // for this ad.
        ads.showInterstitial("level_end", { hidden = it }, null)
        idle()
        assertEquals("inter-unit", hidden)
        // single() fails unless exactly one impression was reported for the load and show.
        val extras = impressions.single()
        assertEquals("AppLovin", extras.getString("adNetwork"))
        assertEquals("INTER", extras.getString("adUnit"))
        assertEquals("inter-unit", extras.getString("instanceName"))
        assertTrue(extras.containsKey("revenue"))
    }

    @Test
    fun eachRewardedShowReportsTheGrantedRewardOnce() {
        val ads = provider.rewardedAds
        val granted = ArrayList<Boolean>()
        ads.loadRewarded("reward-unit", 0, activity, provider)
        idle()
        // The second isReady check needs the provider to have made the ad ready again within the
        // one second of main-thread time idled after the first show.
        repeat(2) {
            assertTrue(ads.isReady())
            ads.showRewarded("shop", RewardCallback { isGranted, adUnitId, _, _ ->
                assertEquals("reward-unit", adUnitId)
                granted.add(isGranted)
            }, null)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(listOf(true, true), granted)
    }

    @Test
    fun loadFailuresReachTheCallerAsTheirStatus() {
        val statuses = ArrayList<AdsErrorStatus>()
        // Each round queues a failure code before loading. The three codes are expected to map, in
        // order, to NoAdsToShow, NoConnection and GenericError.
        for (code in intArrayOf(204, -1000, -5001)) {
            StandInAdService.failNextLoad(code)
            provider.interstitialAds.loadInterstitial("inter-unit", 0, activity, provider, null, { statuses.add(it) })
            idle()
        }
        assertEquals(listOf(AdsErrorStatus.NoAdsToShow, AdsErrorStatus.NoConnection, AdsErrorStatus.GenericError), statuses)
        assertFalse(provider.interstitialAds.isReady())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun smartBannerIsPlacedBesideTheWebViewAndAnMrecIs300By250Dp() {
        val parent = FrameLayout(activity)
        val webView = View(activity)
        parent.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Read anew each time, because showing and hiding change the web view's margins.
        val margins = { webView.layoutParams as ViewGroup.MarginLayoutParams }
        val results = ArrayList<AdsErrorStatus?>()
        provider.bannerAdUnitId = "banner-unit"

        activity.showAdBanner(webView, provider, Gravity.BOTTOM) { results.add(it) }
        idle()
        val banner = provider.bannerView!!
        assertSame(parent, banner.parent)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(100, margins().bottomMargin) // 50 dp at density 2
        assertEquals(listOf(null), results)

        // After a hide with false, the next show reuses the same view, placed at the top, and
        // moves the 100 px into the top margin.
        activity.hideAdBanner(webView, provider, false, null)
        assertNull(banner.parent)
        assertEquals(0, margins().bottomMargin)
        activity.showAdBanner(webView, provider, Gravity.TOP, null)
        assertSame(banner, provider.bannerView)
        assertEquals(100, margins().topMargin)

        // only the bottom banner exists when MAX reports it hidden
        provider.bannerAds.onAdHidden(object : MaxAd {
            override fun getAdUnitId() = "banner-unit"
            override fun getFormat() = MaxAdFormat.BANNER
            override fun getNetworkName() = "AppLovin"
            override fun getRevenue() = 0.0
        })
        activity.hideAdBanner(webView, provider, true, null)
        provider.bannerSize = AdsSizes.MREC
        activity.showAdBanner(webView, provider, Gravity.BOTTOM, null)
        idle()
        val mrec = provider.bannerView!!
        // The MREC is 300 by 250 dp, which at density 2 is 600 by 500 px. The bottom margin
        // matches its height, 500.
        assertEquals(600, mrec.layoutParams.width)
        assertEquals(500, mrec.layoutParams.height)
        assertEquals(500, margins().bottomMargin)
        // Over the whole test, exactly two impressions are expected, both from banner-unit.
        assertEquals(listOf("banner-unit", "banner-unit"), impressions.map { it.getString("instanceName") })
    }
}
