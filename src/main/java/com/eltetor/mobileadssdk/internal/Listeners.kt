package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Point
import android.view.View
import com.eltetor.mobileadssdk.MobileAds
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.iab.omid.library.bidstack.Omid
import core.AdEventObserver
import core.SharedPrefsHolder
import core.VpaidPlayer
import core.fireTrackingEvents
import logging.SdkLogger

private const val LOG_TAG = "BMAS"

/**
 * The close control. A tap on the companion closes the ad; after the ad has ended it closes the
 * video (companion or finish); while the video runs it skips it first.
 */
class CloseClickListener(private val activity: FullscreenAdActivity) : View.OnClickListener {
    /**
     * The skip is reported only while the ad still runs, and always before the close.
     */
    override fun onClick(view: View) = with(activity) {
        if (isCompanionShown) {
            startSimidAd()
        } else {
            if (!isAdStopped) {
                // Set before onSkip runs.
                isSkipped = true
                onSkip()
            }
            onAdClose()
        }
    }
}

/** The on-screen mute: toggles the mute state, applies it to the players and the button. */
class MuteButtonClickListener(private val activity: FullscreenAdActivity) : View.OnClickListener {
    override fun onClick(view: View) = with(activity) {
        // One value is applied to the icon, the players and the button, so they never disagree.
        val mute = !isMuted
        isIconMuted = mute
        isMuted = mute
        videoPlayer?.setIsMuted(isMuted = mute)
        // VPAID gets volume 0 for mute and the device volume back on unmute.
        vpaidPlayer?.setAdVolume(if (mute) 0.0F else currentDeviceVolume)
        simidSession?.onVolumeChanged(currentDeviceVolume, mute)
        muteButtonView.setMuted(mute)
        onMuteChange(mute)
    }
}

/** A device volume change reaches the ad; the mute button then shows the resulting state. */
class SettingsVolumeListener(private val activity: FullscreenAdActivity) {
    fun onVolumeChange(volume: Float, isDeviceMuted: Boolean) {
        activity.onVolumeChanged(volume, isDeviceMuted)
        // isMuted is read after onVolumeChanged, which may change it.
        activity.muteButtonView.setMuted(activity.isMuted)
    }
}

/** A companion that fails to render is dropped; if it was showing, the ad closes. */
class CompanionErrorListener(private val activity: FullscreenAdActivity) {
    fun onCompanionError(message: String?) = with(activity) {
        SdkLogger.warning(tag = LOG_TAG, message = "Companion failed to load: $message")
        // Flagged before the view is dropped, whether or not it was showing.
        isCompanionFailed = true
        companionView?.visibility = View.GONE
        // Dropped, not just hidden, so nothing can show this view again.
        companionView = null
        if (isCompanionShown) {
            startSimidAd()
        }
    }
}

/** A tap on a companion or icon: its own click trackers, then the click with its click-through URL. */
private fun FullscreenAdActivity.onCreativeClick(clickEvents: List<TrackingEvent>, clickThroughUrl: String?, position: Point) {
    // The creative's trackers fire first, with the play head and tap position to fill their
    // macros.
    clickEvents.fireTrackingEvents(adModel = vastAdModel, playHeadPosition = playHeadPosition, currentPosition = position)
    handleClick(position, true, clickThroughUrl)
}

/** The companion's tap. */
class IconClickListener(
    private val activity: FullscreenAdActivity,
    private val companionCreative: CompanionCreative,
) {
    fun onClick(position: Point) =
        activity.onCreativeClick(companionCreative.clickEvents, companionCreative.clickThroughUrl, position)
}

/** The industry icon's tap. */
class IconClickCallback(
    private val activity: FullscreenAdActivity,
    private val icon: VastIcon,
) {
    fun onClick(position: Point) = activity.onCreativeClick(icon.clickEvents, icon.clickThroughUrl, position)
}

object IconErrorCallback {
    /**
     * A failed icon is only hidden; the ad goes on.
     */
    fun onIconError(iconView: View, message: String?) {
        SdkLogger.warning(tag = LOG_TAG, message = "Icon failed to load: $message")
        iconView.visibility = View.GONE
    }
}

/** Shows a VPAID ad that was waiting for its creative to load, or fails it on timeout. */
class VpaidReadyCallback(private val activity: FullscreenAdActivity) {
    fun onReady(player: VpaidPlayer) {
        // Only a player flagged to show after load moves to SHOWING; the activity is told either
        // way.
        if (player.showVpaidAdAfterLoad) {
            player.changeVpaidAdState(newAdState = AdState.SHOWING)
        }
        activity.onVpaidReady()
    }

    /**
     * Takes the same path as any other VPAID error, with no cause attached.
     */
    fun onTimeout() = activity.onVpaidError("The VPAID creative did not load in time", null)
}

/** Says which observer AdEventTracker drops. */
class ObserverRemoval(val lifecycleReceiver: AdEventObserver)

/** Activates the OM SDK with the SDK's context. */
object SdkInitCallback : () -> Unit {
    /**
     * MobileAds.context must be set before this runs.
     */
    override fun invoke() = Omid.activate(MobileAds.context)
}

/** Sets the SDK's stores up again after process death. */
class SdkRestoreCallback(private val context: Context) : () -> Unit {
    /**
     * Reopens the stores from the given context.
     */
    override fun invoke() = SharedPrefsHolder.init(context)
}
