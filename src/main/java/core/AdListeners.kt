package core

import android.graphics.Point

/** Playback reports from a player to the ad screen. */
interface VideoPlaybackListener {
    fun onVideoDurationKnown(duration: Long)
    fun onPlayHeadUpdate(position: Long)
    fun onVideoStarted()
    fun onImpression()
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onVideoCompleted()
    fun onPauseAd()
    fun onAdResumed()
    fun onMediaError(errorMessage: String?, throwable: Throwable?)
}

/**
 * Its onMediaError has the same signature as VideoPlaybackListener's, so a class implementing both
 * serves both with one method.
 */
interface ErrorListener {
    fun onMediaError(errorMessage: String?, throwable: Throwable?)
    fun onVpaidError(errorMessage: String?, throwable: Throwable?)
}

/** What the user or the creative does with the ad. */
interface AdInteractionListener {
    /**
     * isIcon tells an icon click from a click on the ad. currentPosition and iconClickUrl may be
     * null.
     */
    fun handleClick(currentPosition: Point?, isIcon: Boolean, iconClickUrl: String?)
    fun onMuteChange(isMuted: Boolean)
    fun onSkip()
    fun onUserRewarded()
    fun onVpaidReady()
}

/** Swapped in for a player that is being released, so its late reports reach nobody. */
class NoOpCallback : VideoPlaybackListener {
    override fun onVideoDurationKnown(duration: Long) {}
    override fun onPlayHeadUpdate(position: Long) {}
    override fun onVideoStarted() {}
    override fun onImpression() {}
    override fun onFirstQuartile() {}
    override fun onMidpoint() {}
    override fun onThirdQuartile() {}
    override fun onVideoCompleted() {}
    override fun onPauseAd() {}
    override fun onAdResumed() {}
    override fun onMediaError(errorMessage: String?, throwable: Throwable?) {}
}
