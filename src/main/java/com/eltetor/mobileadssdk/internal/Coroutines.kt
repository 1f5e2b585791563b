package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import core.SharedPrefsHolder
import core.fireTrackingEvents
import core.sendTrackingRequest

/** Interstitials may be skipped after 5 s (the skip offset reported to OMID too). */
private const val INTERSTITIAL_SKIP_OFFSET_MS = 5000L

/**
 * Records the play head, fires the progress trackers it has passed since the last update, and
 * counts down to the close control (the skip offset for interstitials, the end otherwise).
 */
suspend fun playHeadUpdateCoroutine(activity: FullscreenAdActivity, position: Long) {
    // Before the first update this counts as 0. Because the test below is strictly greater, a
    // tracker at offset 0 never fires.
    val previousPosition = activity.playHeadPosition ?: 0L
    activity.playHeadPosition = position
    val adModel = activity.vastAdModel
    // A tracker fires once while the play head only moves forward, because its offset must lie in
    // (previous, position]. For example, 4000 → 6000 fires offset 5000.
    adModel.progressEvents.filter { it.offset > previousPosition && it.offset <= position }
        .fireTrackingEvents(adModel = adModel, playHeadPosition = position)

    val duration = activity.videoDuration
    // Without a known duration, or after the ad stops, the close control is left as it is.
    if (duration <= 0 || activity.isAdStopped) {
        return
    }
    // A 3000 ms interstitial closes at 3000; a 30000 ms one closes at 5000.
    val closeAt = if (adModel.adType == AdType.INTERSTITIAL) minOf(INTERSTITIAL_SKIP_OFFSET_MS, duration) else duration
    if (position >= closeAt) {
        activity.closeAndCountdownView.showCloseButton()
    } else {
        // Rounds the remaining seconds up: 4001 ms left shows 5, and 1000 ms shows 1.
        activity.closeAndCountdownView.showCountdown((closeAt - position + 999) / 1000)
    }
}

/** Marks the model rewarded, so the reward is reported once. */
suspend fun rewardCoroutine(activity: FullscreenAdActivity) {
    activity.vastAdModel.markUserRewarded()
}

/** The end of the ad: the close control shows, and a rewarded ad watched to the end is marked rewarded. */
suspend fun volumeCoroutine(activity: FullscreenAdActivity) {
    activity.closeAndCountdownView.showCloseButton()
    // Only a rewarded video that completed is marked; marking again just sets the same flag.
    if (activity.vastAdModel.adType == AdType.REWARDED && activity.isVideoCompleted) {
        rewardCoroutine(activity)
    }
}

/** Closes the ad screen. */
suspend fun simidStartCoroutine(activity: FullscreenAdActivity) {
    activity.finish()
}

/** Closes the ad screen after a failure. */
suspend fun lifecycleReceiverCallback(activity: FullscreenAdActivity) {
    activity.finish()
}

/** Sends again the tracking requests that failed before the process died. */
suspend fun impressionCoroutine() {
    SharedPrefsHolder.takePendingRequests().forEach { sendTrackingRequest(it) }
}
