package com.eltetor.mobileadssdk.adviews

import android.content.Intent
import android.media.AudioManager
import com.eltetor.mobileadssdk.internal.AdEventType
import com.eltetor.mobileadssdk.internal.AdType
import com.eltetor.mobileadssdk.internal.CompanionCreative
import com.eltetor.mobileadssdk.internal.ProgressEvent
import com.eltetor.mobileadssdk.internal.QuartileEvent
import com.eltetor.mobileadssdk.internal.TrackingEvent
import com.eltetor.mobileadssdk.internal.VastAdModel
import core.AdEventObserver
import core.AdEventTracker
import core.AdModelRepository
import fi.iki.elonen.NanoHTTPD
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A tracking server on 127.0.0.1, an event recorder, and ads stored for the ad screen. */
class FullscreenAdFixture : AutoCloseable {
    /**
     * These lists are copy-on-write because the server's threads add requests while the test
     * thread reads them.
     */
    val requests = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<AdEventType>()
    /**
     * Holds the most recently created player shadow.
     */
    var player: ShadowMediaPlayer? = null
    /**
     * Port 0 lets the system pick a free port, which the tracker URLs then read from
     * listeningPort.
     */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response {
            // Stores the path, "?" and the decoded query. A request without a query still records
            // the "?".
            requests += session.uri + "?" + URLDecoder.decode(session.queryParameterString.orEmpty(), "UTF-8")
            return newFixedLengthResponse("")
        }
    }

    init {
        // The true argument starts the server as a daemon.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // the device plays music at some volume (a zero volume mutes the ad)
        RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    }

    /**
     * The URL keeps the macros [ADPLAYHEAD], [CACHEBUSTING] and [ASSETURI] for the activity to
     * fill in.
     */
    private fun tracker(name: String) = TrackingEvent("http://127.0.0.1:${server.listeningPort}/$name?t=[ADPLAYHEAD]&cb=[CACHEBUSTING]&a=[ASSETURI]")

    /** Stores an ad whose media plays for [durationMs], with a tracker per event, and listens to its events. */
    fun storeAd(adId: Int, mediaUrl: String, durationMs: Int, adType: AdType = AdType.INTERSTITIAL, companion: Boolean = false): VastAdModel {
        // Robolectric's player knows a medium's duration only if it is registered here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mediaUrl), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val model = VastAdModel(
            adIdentifier = adId,
            adType = adType,
            mediaUrl = mediaUrl,
            impressionEvents = listOf(tracker("impression")),
            closeEvents = listOf(tracker("close")),
            muteEvents = listOf(tracker("mute")),
            unmuteEvents = listOf(tracker("unmute")),
            completeEvents = listOf(tracker("complete")),
            quartileEvents = listOf(0.25F to "firstQuartile", 0.5F to "midpoint", 0.75F to "thirdQuartile")
                .map { (quartile, name) -> QuartileEvent(tracker(name).url, quartile) },
            progressEvents = listOf(ProgressEvent(tracker("start").url, 0), ProgressEvent(tracker("progress2s").url, 2000)),
            companion = if (companion) CompanionCreative("http://127.0.0.1:${server.listeningPort}/endcard", null) else null,
        )
        // The ad is stored under UNIT_ID, which launchIntent and open use by default.
        AdModelRepository.store(UNIT_ID, adId, model)
        // Records the event type of each event reported for this ad id.
        AdEventTracker.register(AdEventObserver { _, type, _ -> events += type }, adId)
        return model
    }

    fun launchIntent(adId: Int, unitId: String = UNIT_ID): Intent =
        Intent(RuntimeEnvironment.getApplication(), FullscreenAdActivity::class.java)
            .putExtra("AD_IDENTIFIER", adId)
            .putExtra("UNIT_ID", unitId)

    fun open(adId: Int, unitId: String = UNIT_ID): ActivityController<FullscreenAdActivity> =
        Robolectric.buildActivity(FullscreenAdActivity::class.java, launchIntent(adId, unitId)).setup()

    /** Runs the main thread (the player, its ticker and the ad scope) for [ms] milliseconds. */
    fun play(ms: Long) = ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms))

    /** Waits for the tracking requests sent off the main thread whose path starts with [path]. */
    fun awaitRequests(path: String, count: Int = 1): List<String> {
        // Polls every 20 ms for up to 5 s, because the requests are sent off the main thread.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            // The match needs "/path?", so awaiting "mute" does not match "/unmute?...".
            val found = requests.filter { it.startsWith("/$path?") }
            if (found.size >= count) return found
            Thread.sleep(20)
        }
        // The failure message lists every request received, to show what did arrive.
        throw AssertionError("No request /$path in $requests")
    }

    override fun close() {
        server.stop()
    }

    companion object {
        const val UNIT_ID = "unit-1"
    }
}
