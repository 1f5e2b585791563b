/*
 * Robolectric tests of FullscreenAdActivity, the full-screen video ad. Each test stores a
 * VastAdModel through the fixture, opens the activity for it, and advances the main looper to play
 * the video. It then checks the activity's flags and views, the ad events recorded for the ad id,
 * and the tracking requests that reach the fixture's local server. The tracking requests are sent
 * off the main thread, so they are awaited with a timeout.
 */
package com.eltetor.mobileadssdk.adviews

import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.widget.TextView
import com.eltetor.mobileadssdk.MobileAds
import com.eltetor.mobileadssdk.internal.AdEventType.AD_CLOSED
import com.eltetor.mobileadssdk.internal.AdEventType.AD_IMPRESSION
import com.eltetor.mobileadssdk.internal.AdEventType.AD_OPENED
import com.eltetor.mobileadssdk.internal.AdEventType.AD_SHOW_FAILED
import com.eltetor.mobileadssdk.internal.AdEventType.AD_USER_REWARDED
import com.eltetor.mobileadssdk.internal.AdEventType.AD_VIDEO_COMPLETED
import com.eltetor.mobileadssdk.internal.AdEventType.AD_VIDEO_STARTED
import com.eltetor.mobileadssdk.internal.AdPresentationType
import com.eltetor.mobileadssdk.internal.AdType
import com.eltetor.mobileadssdk.internal.SdkConfig
import core.SdkConfigHolder
import core.SharedPrefsHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FullscreenAdActivityTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, which tearDown
     * stops.
     */
    private val fixture = FullscreenAdFixture()

    @After
    fun tearDown() = fixture.close()

    /**
     * Child 1 of the close-and-countdown view is the close button.
     */
    private fun FullscreenAdActivity.closeButton() = closeAndCountdownView.getChildAt(1) as TextView

    @Test
    fun videoPlaysThroughAndTrackersGetTheMacrosFilled() {
        fixture.storeAd(adId = 1, mediaUrl = "file:///ads/one.mp4", durationMs = 4000)
        val activity = fixture.open(1).get()

        // Plays 500 ms past the 4000 ms video, so the playhead stays at 4000.
        fixture.play(4500)

        assertEquals(listOf(AD_OPENED, AD_VIDEO_STARTED, AD_IMPRESSION, AD_VIDEO_COMPLETED), fixture.events.take(4))
        assertTrue(activity.isVideoCompleted)
        assertEquals(4000L, activity.playHeadPosition)
        assertEquals(View.VISIBLE, activity.closeButton().visibility)
        // Each tracker must be requested at least once. Some, like progress2s, fire at set play
        // positions.
        for (path in listOf("start", "impression", "firstQuartile", "midpoint", "thirdQuartile", "progress2s", "complete")) {
            fixture.awaitRequests(path)
        }
        val midpoint = fixture.awaitRequests("midpoint").single()
        // The macros are filled in: a play time near the 2 s midpoint of the 4 s video, an
        // eight-digit cache buster, and the media URL. The URL appears decoded because the fixture
        // decodes the query.
        assertTrue(midpoint, Regex("""/midpoint\?t=00:00:0[12]\.\d{3}&cb=\d{8}&a=file:///ads/one\.mp4""").matches(midpoint))
    }

    @Test
    fun muteButtonTogglesThePlayerAndFiresMuteThenUnmute() {
        fixture.storeAd(adId = 2, mediaUrl = "file:///ads/two.mp4", durationMs = 8000)
        val activity = fixture.open(2).get()
        fixture.play(1000)

        // Muting sets the player's volume to 0 and the label to "Unmute", and requests the mute
        // tracker. A second click reverses each of these.
        activity.muteButtonView.performClick()
        assertTrue(activity.isMuted)
        assertEquals(0F, fixture.player!!.leftVolume)
        assertEquals("Unmute", activity.muteButtonView.text.toString())
        fixture.awaitRequests("mute")

        activity.muteButtonView.performClick()
        assertFalse(activity.isMuted)
        assertEquals(1F, fixture.player!!.leftVolume)
        assertEquals("Mute", activity.muteButtonView.text.toString())
        fixture.awaitRequests("unmute")
    }

    @Test
    fun closeWithoutCompanionSkipsAndClosesWithAdClosed() {
        fixture.storeAd(adId = 3, mediaUrl = "file:///ads/three.mp4", durationMs = 8000)
        val controller = fixture.open(3)
        fixture.play(4000)
        // Four seconds into the 8 s video, the close button is still hidden.
        assertEquals(View.GONE, controller.get().closeButton().visibility)
        fixture.play(1500)

        // The close is clicked at 5.5 s, before the video ends, which marks the ad skipped and
        // finishes the activity.
        controller.get().closeButton().performClick()
        fixture.play(100)

        assertTrue(controller.get().isSkipped)
        assertTrue(controller.get().isFinishing)
        // The activity is driven through destroy before AD_CLOSED is expected as the last event.
        controller.pause().stop().destroy()
        assertEquals(AD_CLOSED, fixture.events.last())
        assertFalse(AD_USER_REWARDED in fixture.events) // a skipped ad earns no reward
        fixture.awaitRequests("close")
    }

    @Test
    fun closeAfterTheVideoShowsTheCompanionThenCloses() {
        // The rewarded 3 s video with a companion plays to 3.5 s, which is past its end, so the
        // reward is granted.
        fixture.storeAd(adId = 4, mediaUrl = "file:///ads/four.mp4", durationMs = 3000, adType = AdType.REWARDED, companion = true)
        val controller = fixture.open(4)
        val activity = controller.get()
        fixture.play(3500)

        assertTrue(AD_USER_REWARDED in fixture.events && activity.vastAdModel.isUserRewarded())
        // The first close shows the companion and hides the mute button instead of finishing. Only
        // the second close finishes the activity.
        activity.closeButton().performClick()
        fixture.play(100)
        assertTrue(activity.isCompanionShown)
        assertEquals(View.VISIBLE, activity.companionView!!.visibility)
        assertEquals(View.GONE, activity.muteButtonView.visibility)
        assertFalse(activity.isFinishing)

        activity.closeButton().performClick()
        fixture.play(100)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(AD_CLOSED, fixture.events.last())
    }

    @Test
    fun missingModelClosesWithShowFailedWithoutACrash() {
        fixture.storeAd(adId = 5, mediaUrl = "file:///ads/five.mp4", durationMs = 3000)
        // The ad is stored under unit-1, so this unit id finds no model. The activity finishes
        // with AD_SHOW_FAILED as its only event.
        val controller = fixture.open(5, unitId = "no-such-unit")
        fixture.play(100)

        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf(AD_SHOW_FAILED), fixture.events)
    }

    @Test
    fun saveAndRestoreKeepTheModelAndTheFlags() {
        val stored = fixture.storeAd(adId = 6, mediaUrl = "file:///ads/six.mp4", durationMs = 8000)
        SharedPrefsHolder.init(RuntimeEnvironment.getApplication())
        MobileAds.sdkConfig = SdkConfig(publisherId = "publisher-6", isTestModeOn = true)
        val controller = fixture.open(6)
        val first = controller.get()
        fixture.play(2100)
        first.muteButtonView.performClick()

        val saved = Bundle().also { controller.saveInstanceState(it) }
        // The parcel round trip makes the saved state go through real serialization.
        val parcel = Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        val restoredState = parcel.readBundle(javaClass.classLoader)!!
        // The publisher id is cleared, so the check below shows the restore brought it back.
        SdkConfigHolder.publisherId = null
        val restored = Robolectric.buildActivity(FullscreenAdActivity::class.java, fixture.launchIntent(6))
            .setup(restoredState).get()

        // The restored model is a different object with the same media URL and mute flag.
        assertNotSame(stored, restored.vastAdModel)
        assertEquals(stored.mediaUrl, restored.vastAdModel.mediaUrl)
        assertTrue(restored.vastAdModel.isMuted)
        assertTrue(restored.isMuted && restored.isIconMuted && restored.isOpened)
        assertEquals("Unmute", restored.muteButtonView.text.toString())
        assertEquals(AdPresentationType.VIDEO, restored.adPresentationType)
        assertEquals("publisher-6", SdkConfigHolder.publisherId)
        assertFalse(restored.isFinishing)
    }
}
