package com.eltetor.mobileadssdk.adviews

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.eltetor.mobileadssdk.internal.AdType
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Start of the full-screen video ad screen: stores a rewarded ad with an end card for a media
 * file it writes, opens the screen with the AD_IDENTIFIER and UNIT_ID extras, plays it to the end,
 * closes it, and prints what the screen showed, the ad events and the tracking requests.
 * (Robolectric's MediaPlayer plays the duration registered for the file, not its bytes.)
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdStart {

    @Test
    fun start() = FullscreenAdFixture().use { fixture ->
        val media = File(RuntimeEnvironment.getApplication().cacheDir, "ad.mp4").apply { writeBytes(ByteArray(1024)) }
        fixture.storeAd(adId = 42, mediaUrl = media.toURI().toString(), durationMs = 6000, adType = AdType.REWARDED, companion = true)
        val controller = fixture.open(42)
        val activity = controller.get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)

        println("0.0 s: " + describe(screen))
        fixture.play(3000)
        println("3.0 s: " + describe(screen))
        // At 6.5 s the 6 s video has ended, so the reward is granted and the close button shows.
        fixture.play(3500)
        println("6.5 s: " + describe(screen))
        // The first close shows the end card. The second one finishes the screen.
        activity.closeAndCountdownView.getChildAt(1).performClick()
        fixture.play(100)
        println("close: " + describe(screen))
        activity.closeAndCountdownView.getChildAt(1).performClick()
        fixture.play(100)
        println("close: finishing=${activity.isFinishing}")
        // Destroying the screen sends the close tracker that is awaited next.
        controller.pause().stop().destroy()

        fixture.awaitRequests("close")
        println("events: ${fixture.events}")
        println("tracking requests:")
        fixture.requests.forEach { println("  $it") }
    }

    private fun describe(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> "[${view.text}]"
        // Only the screen's own views (package "core.") are named, followed by their visible
        // children.
        view is ViewGroup && view.javaClass.name.startsWith("core.") ->
            view.javaClass.simpleName + (0 until view.childCount).joinToString("") { describe(view.getChildAt(it)) }
        // Other groups add nothing of their own. Their visible children are joined by spaces.
        view is ViewGroup -> (0 until view.childCount).map { describe(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }
}
