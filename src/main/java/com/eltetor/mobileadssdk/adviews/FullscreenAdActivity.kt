/*
 * Shows one fullscreen VAST ad in an Activity. onCreate reads the ad identifier and unit id from
 * the Intent, restores saved state if the Bundle marks a restore, loads a VastAdModel and builds a
 * FrameLayout around a single ad view, picked as VPAID, then SIMID, then plain video. Overlays for
 * the companion, close/countdown, mute and icon sit on top of that view. Player and view callbacks
 * come back through the listener interfaces this class implements. Each one is reported three
 * ways: an Open Measurement call through the model's omidSession, the VAST tracking URL lists
 * fired with the current playHeadPosition, and AdEventTracker events keyed by the ad identifier.
 * The boolean flags on the activity are the shared state: they gate one-shot events, decide
 * whether lifecycle callbacks pause or resume playback, and pass through onSaveInstanceState and
 * optionallyInitialiseOnRestore.
 */
package com.eltetor.mobileadssdk.adviews

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.offline.DownloadService

import com.eltetor.mobileadssdk.MobileAds
import com.eltetor.mobileadssdk.internal.AdEventType
import com.eltetor.mobileadssdk.internal.AdPresentationType
import com.eltetor.mobileadssdk.internal.AdState
import com.eltetor.mobileadssdk.internal.AdType
import com.eltetor.mobileadssdk.internal.CloseClickListener
import com.eltetor.mobileadssdk.internal.CompanionErrorListener
import com.eltetor.mobileadssdk.internal.EmptyUrlException
import com.eltetor.mobileadssdk.internal.ErrorType
import com.eltetor.mobileadssdk.internal.IconClickCallback
import com.eltetor.mobileadssdk.internal.IconClickListener
import com.eltetor.mobileadssdk.internal.IconErrorCallback
import com.eltetor.mobileadssdk.internal.MissingAdIdentifierException
import com.eltetor.mobileadssdk.internal.MissingAdModelException
import com.eltetor.mobileadssdk.internal.MissingLayoutException
import com.eltetor.mobileadssdk.internal.MissingMediaUrlException
import com.eltetor.mobileadssdk.internal.MissingUnitIdException
import com.eltetor.mobileadssdk.internal.MuteButtonClickListener
import com.eltetor.mobileadssdk.internal.ObserverRemoval
import com.eltetor.mobileadssdk.internal.RestoreFailedException
import com.eltetor.mobileadssdk.internal.SdkConfig
import com.eltetor.mobileadssdk.internal.SdkConfigMissingException
import com.eltetor.mobileadssdk.internal.SdkInitCallback
import com.eltetor.mobileadssdk.internal.SdkInitFailedException
import com.eltetor.mobileadssdk.internal.SdkRestoreCallback
import com.eltetor.mobileadssdk.internal.SdkSetupFailedException
import com.eltetor.mobileadssdk.internal.SettingsVolumeListener
import com.eltetor.mobileadssdk.internal.ShowFailedMessage
import com.eltetor.mobileadssdk.internal.VastAdModel
import com.eltetor.mobileadssdk.internal.VpaidReadyCallback
import com.eltetor.mobileadssdk.internal.impressionCoroutine
import com.eltetor.mobileadssdk.internal.lifecycleReceiverCallback
import com.eltetor.mobileadssdk.internal.playHeadUpdateCoroutine
import com.eltetor.mobileadssdk.internal.rewardCoroutine
import com.eltetor.mobileadssdk.internal.simidStartCoroutine
import com.eltetor.mobileadssdk.internal.volumeCoroutine
import com.eltetor.mobileadssdk.player.EltetorDownloadService
import com.iab.omid.library.bidstack.Omid
import com.iab.omid.library.bidstack.adsession.FriendlyObstructionPurpose
import com.safedk.android.utils.Logger

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import logging.SdkLogger

import core.AdEventTracker
import core.AdInteractionListener
import core.AdModelRepository
import core.CloseAndCountdownView
import core.CompanionView
import core.ErrorListener
import core.IconView
import core.LifecycleReceiver
import core.MuteButtonView
import core.NoOpCallback
import core.OmidAdSession
import core.SdkConfigHolder
import core.SettingsContentObserver
import core.SharedPrefsHolder
import core.SimidSession
import core.VideoPlaybackListener
import core.VideoPlayer
import core.VpaidPlayer
import core.fireTrackingEvents
import core.removeFromParent
import core.runOmid

/**
 * The activity is itself the listener that the players, views and LifecycleReceiver created here
 * call back into. Any callback that reads vastAdModel assumes onCreate has already assigned it.
 */
class FullscreenAdActivity : Activity(), AdInteractionListener, VideoPlaybackListener,
    ErrorListener {

    /**
     * Set by onPauseAd and cleared by onAdResumed. pauseVideo only pauses while it is false, and
     * onResume only restarts playback while it is true.
     */
    var isPaused = false
    var isVideoStarted = false
    /**
     * Blocks a second icon click from opening another tab while one is pending. onResume clears it
     * when the user comes back, and openClickUrl clears it when the URL is empty.
     */
    var isClickInProgress = false
    /**
     * Set only in the catch block of onCreate. It stops onDestroy from logging AD_CLOSED for an ad
     * that never showed.
     */
    var isErrorShown = false
    /**
     * Saved across recreation so that buildLayout shows the companion again instead of the
     * finished ad view.
     */
    var isCompanionShown = false
    /**
     * Effective mute state, combining device volume with the on-screen button. onVolumeChanged
     * pushes it to every active player.
     */
    var isMuted = false
    var isVideoCompleted = false
    var isAdStopped = false
    var isSkipped = false
    var isOpened = false
    var isCompanionFailed = false
    /**
     * While true, a rise in device volume cannot unmute the ad. The guard in onVolumeChanged holds
     * the mute.
     */
    var isIconMuted = false
    /**
     * Stays -1 until onVideoDurationKnown runs. trackVideoStart passes it on unchanged, so a start
     * reported before the duration is known carries -1.
     */
    var videoDuration = -1L
    /**
     * Passed to every tracking fire. It is saved with putSerializable rather than putLong so that
     * a null position survives recreation as null.
     */
    var playHeadPosition: Long? = null
    var currentDeviceVolume = 1.0F
    /**
     * Assigned either from the restore Bundle (VIDEO only) or from AdModelRepository in onCreate.
     * Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var vastAdModel: VastAdModel
    /**
     * Initialised only at the end of a successful onCreate. onResume and onDestroy check
     * isInitialized to tell a fully set-up ad from one that failed early.
     */
    lateinit var settingsContentObserver: SettingsContentObserver
    var videoPlayer: VideoPlayer? = null
    var vpaidPlayer: VpaidPlayer? = null
    var simidSession: SimidSession? = null
    lateinit var closeAndCountdownView: CloseAndCountdownView
    lateinit var muteButtonView: MuteButtonView
    var companionView: CompanionView? = null
    var iconView: IconView? = null
    var adPresentationType: AdPresentationType? = null
    /**
     * Coroutines launched here run on the main thread, so they can touch views and the activity's
     * fields directly.
     */
    val adScope = CoroutineScope(Dispatchers.Main)
    val lifecycleReceiver = LifecycleReceiver(listener = this)

    /**
     * Releases every player first, then either swaps to the companion with a close button or hands
     * off to startSimidAd. The close tracking after that still works because releaseAds clears
     * neither vastAdModel nor playHeadPosition, so the close events carry the last known position.
     */
    fun onAdClose() {
        releaseAds()

        if (companionView != null) {
            showCompanion()
            closeAndCountdownView.showCloseButton()
        } else {
            startSimidAd()
        }

        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        // omidSession is null when the ad has no verifications. The safe call then skips
        // measurement, and the VAST URLs still fire.
        currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { onCloseClick() }

        currentVastAdModel.closeEvents.fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
        )
    }

    /**
     * Mirrors the button state into vastAdModel.isMuted, which trackVideoStart later reports to
     * measurement. It then fires either the mute or the unmute URL list, never both.
     */
    override fun onMuteChange(isMuted: Boolean) {
        if (isMuted) {
            val currentVastAdModel = this.vastAdModel
            val currentPlayHeadPosition: Long? = this.playHeadPosition

            currentVastAdModel.isMuted = true
            currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) {
                volumeChangeTracking(isMuted = true)
            }

            currentVastAdModel.muteEvents.fireTrackingEvents(
                adModel = currentVastAdModel,
                playHeadPosition = currentPlayHeadPosition,
            )
        } else {
            val currentVastAdModel = this.vastAdModel
            val currentPlayHeadPosition: Long? = this.playHeadPosition

            currentVastAdModel.isMuted = false
            currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) {
                volumeChangeTracking(isMuted = false)
            }

            currentVastAdModel.unmuteEvents.fireTrackingEvents(
                adModel = currentVastAdModel,
                playHeadPosition = currentPlayHeadPosition,
            )
        }
    }

    /**
     * Only icon clicks open a URL. The icon's own URL wins, and the ad's clickThroughUrl is the
     * fallback when iconClickUrl is null. A non-icon click is only reported, with no position and
     * no navigation.
     */
    override fun handleClick(
        currentPosition: Point?,
        isIcon: Boolean,
        iconClickUrl: String?,
    ) {
        val clickThrough = iconClickUrl ?: this.vastAdModel.clickThroughUrl

        if (isIcon) {
            // The first icon click sets the flag. Repeated taps are dropped until onResume or
            // openClickUrl clears it again.
            if (!isClickInProgress) {
                isClickInProgress = true
                onAdClicked(currentPosition)
                openClickUrl(clickThrough)
            }

            return
        }

        onAdClicked(null)
    }

    /**
     * For example, with newVolume 0.4, device not muted, isIconMuted false and isMuted true,
     * shouldMute is false and isMuted becomes false, so VPAID gets 0.4. With isIconMuted true, the
     * guard fails, isMuted stays true and VPAID gets 0.0.
     */
    fun onVolumeChanged(
        newVolume: Float,
        isDeviceMuted: Boolean,
    ) {
        this.currentDeviceVolume = newVolume

        // A zero volume counts as muted as well
        val shouldMute = if (newVolume == 0.0F) true else isDeviceMuted

        // The state is only rewritten when it actually changes. An icon mute is left alone unless
        // the device itself is muted.
        if ((!isIconMuted || isDeviceMuted) && isMuted != shouldMute) {
            isMuted = shouldMute
        }

        simidSession?.onVolumeChanged(newVolume, isMuted)

        // VPAID takes a volume level rather than a mute flag, so mute is expressed as zero.
        val adjustedVolume: Float = if (!isMuted) newVolume else 0.0F

        vpaidPlayer?.setAdVolume(adjustedVolume)

        videoPlayer?.setIsMuted(isMuted = isMuted)
    }

    override fun onVpaidReady() {}

    /**
     * Completion tracking and the AD_VIDEO_COMPLETED log happen at most once. isVideoCompleted is
     * also saved, so this holds across recreation.
     */
    override fun onVideoCompleted() {
        if (!isVideoCompleted) {
            isVideoCompleted = true

            val currentVastAdModel = this.vastAdModel
            val currentPlayHeadPosition: Long? = this.playHeadPosition

            currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { videoCompleteTracking() }

            currentVastAdModel.completeEvents.fireTrackingEvents(
                adModel = currentVastAdModel,
                playHeadPosition = currentPlayHeadPosition,
            )

            AdEventTracker.log(
                adIdentifier = vastAdModel.adIdentifier,
                eventType = AdEventType.AD_VIDEO_COMPLETED,
                message = null,
                priority = Log.INFO,
                throwable = null,
            )
        }

        // Only plain video ends the ad on completion. For VPAID and SIMID, onAdEnded is reached
        // through onSkip instead.
        if (adPresentationType == AdPresentationType.VIDEO) {
            onAdEnded()
        }
    }

    /**
     * SIMID handles its own media errors, so nothing is reported here for it. If errorMessage is
     * null, the error URLs still fire but showFailure is skipped.
     */
    override fun onMediaError(
        errorMessage: String?,
        throwable: Throwable?,
    ) {
        if (adPresentationType == AdPresentationType.SIMID) {
            return
        }

        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        currentVastAdModel.errorEvents.fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
            errorType = ErrorType.MEDIA_FILE_DISPLAY_ERROR,
        )

        errorMessage?.let { showFailure(errorMessage, throwable) }
    }

    /**
     * Fires the VPAID error URLs and goes straight to startSimidAd, without the AD_SHOW_FAILED log
     * that showFailure would add.
     */
    override fun onVpaidError(
        errorMessage: String?,
        throwable: Throwable?,
    ) {
        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        currentVastAdModel.errorEvents.fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
            errorType = ErrorType.VPAID_ERROR,
        )

        startSimidAd()
    }

    override fun onVideoDurationKnown(duration: Long) {
        this.videoDuration = duration
    }

    override fun onPlayHeadUpdate(position: Long) {
        // Each play-head update launches its own coroutine on the main scope, so updates are
        // handled in the order they are posted.
        adScope.launch {
            playHeadUpdateCoroutine(
                activity = this@FullscreenAdActivity,
                position = position,
            )
        }
    }

    override fun onImpression() {
        trackImpression()
    }

    override fun onVideoStarted() {
        trackVideoStart()
    }

    /**
     * AD_USER_REWARDED is logged here only if the model is not yet marked rewarded.
     * rewardCoroutine is launched either way.
     */
    override fun onUserRewarded() {
        if (!vastAdModel.isUserRewarded()) {
            AdEventTracker.log(
                adIdentifier = vastAdModel.adIdentifier,
                eventType = AdEventType.AD_USER_REWARDED,
                message = null,
                priority = Log.INFO,
                throwable = null,
            )
        }

        adScope.launch { rewardCoroutine(activity = this@FullscreenAdActivity) }
    }

    /**
     * The OM midpoint call is skipped if the session has already scheduled it. The filter compares
     * floats exactly, which works because 0.5, 0.25 and 0.75 are exact in binary floating point.
     */
    override fun onMidpoint() {
        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        val omidSession = currentVastAdModel.omidSession
        if (omidSession != null && !omidSession.isMidpointScheduled) {
            omidSession.runOmid(tag = OMID_TAG, priority = Log.WARN) { midpointTracking() }
        }

        currentVastAdModel.quartileEvents.filter(predicate = { it.quartile == 0.5F }).fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
        )
    }

    override fun onSkip() {
        onAdEnded()
    }

    /**
     * This is guarded by isAdStopped, so it runs once per ad. The flag is saved, so it also holds
     * across recreation. The reward is logged only for a rewarded ad watched to the end.
     */
    fun onAdEnded() {
        if (isAdStopped) {
            return
        }
        isAdStopped = true
        if (vastAdModel.adType == AdType.REWARDED && isVideoCompleted) AdEventTracker.log(
            adIdentifier = vastAdModel.adIdentifier,
            eventType = AdEventType.AD_USER_REWARDED,
            message = null,
            priority = Log.INFO,
            throwable = null,
        )
        // volumeCoroutine is launched after the stop flag is set, so it runs once per ad.
        adScope.launch { volumeCoroutine(activity = this@FullscreenAdActivity) }
    }

    override fun onThirdQuartile() {
        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        val omidSession = currentVastAdModel.omidSession
        if (omidSession != null && !omidSession.isThirdQuartileScheduled) {
            omidSession.runOmid(tag = OMID_TAG, priority = Log.WARN) { thirdQuartileTracking() }
        }

        currentVastAdModel.quartileEvents.filter(predicate = { it.quartile == 0.75F }).fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
        )
    }

    /**
     * Clearing isPaused lets a later pauseVideo pause again. It also keeps onResume from
     * restarting playback that is already running.
     */
    override fun onAdResumed() {
        isPaused = false

        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { resumeTracking() }

        currentVastAdModel.resumeEvents.fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
        )
    }

    override fun onPauseAd() {
        isPaused = true

        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { pauseTracking() }

        currentVastAdModel.pauseEvents.fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
        )
    }

    override fun onFirstQuartile() {
        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        val omidSession = currentVastAdModel.omidSession
        if (omidSession != null && !omidSession.isFirstQuartileScheduled) {
            omidSession.runOmid(tag = OMID_TAG, priority = Log.WARN) { firstQuartileTracking() }
        }

        currentVastAdModel.quartileEvents.filter(predicate = { it.quartile == 0.25F }).fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
        )
    }

    /**
     * The empty body with no super call keeps a back press from closing the ad. The callback
     * registered in onCreate does the same for back gestures on API 33 and above.
     */
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        // An ad that failed before setup registered nothing, so only the platform teardown runs.
        if (!::settingsContentObserver.isInitialized) return super.onDestroy()
        if (!isErrorShown) {
            AdEventTracker.log(
                adIdentifier = vastAdModel.adIdentifier,
                eventType = AdEventType.AD_CLOSED,
                message = null,
                priority = Log.INFO,
                throwable = null,
            )
        }

        // The LifecycleReceiver is removed before the settings observer is unregistered and before
        // measurement is finished.
        AdEventTracker.removeObserver(ObserverRemoval(lifecycleReceiver = lifecycleReceiver))

        contentResolver.unregisterContentObserver(settingsContentObserver)

        // The measurement session is finished, then both its inner session and the model's
        // reference are cleared. Any callback that arrives later finds omidSession null and skips
        // measurement.
        vastAdModel.omidSession?.let { session ->
            session.runOmid(tag = OMID_TAG, priority = Log.WARN) { omidAdSessionFinish() }
            session.omidAdSession = null
        }
        vastAdModel.omidSession = null

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // pauseVideo checks its own flags. A video that has not started, or has completed, is left
        // alone.
        pauseVideo()

        // SIMID is told about backgrounding even when pauseVideo did nothing.
        simidSession?.onAppBackgrounded()
    }

    override fun onResume() {
        super.onResume()
        // An ad that failed before it was set up is closing: nothing to resume.
        if (!::settingsContentObserver.isInitialized) return

        simidSession?.onAppForegrounded()

        // Coming back from the custom tab always re-enables icon clicks.
        isClickInProgress = false

        // Routes the hardware volume keys to the media stream while the ad is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // Reports any volume change made while the activity was in the background.
        settingsContentObserver.notifyVolumeIfChanged()

        if (!isOpened) {
            isOpened = true
            AdEventTracker.log(
                adIdentifier = vastAdModel.adIdentifier,
                eventType = AdEventType.AD_OPENED,
                message = null,
                priority = Log.INFO,
                throwable = null,
            )
        }

        // Playback restarts only when it was paused mid-video. A finished or not yet started video
        // stays as it is.
        if (
            isPaused &&
            isVideoStarted &&
            !isVideoCompleted &&
            !isClickInProgress
        ) {
            videoPlayer?.play()
            vpaidPlayer?.resumeAd()
            simidSession?.onStart()
        }
    }

    /**
     * Records user activity with the Open Measurement library, then fires the click URLs with the
     * tap position (null for non-icon clicks), then logs AD_CLICKED.
     */
    fun onAdClicked(currentPosition: Point?) {
        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        Omid.updateLastActivity()
        currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { onClickTracking() }

        currentVastAdModel.clickEvents.fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
            currentPosition = currentPosition,
        )

        AdEventTracker.log(
            adIdentifier = vastAdModel.adIdentifier,
            eventType = AdEventType.AD_CLICKED,
            message = null,
            priority = Log.INFO,
            throwable = null,
        )
    }

    fun trackImpression() {
        val currentVastAdModel = this.vastAdModel
        val currentPlayHeadPosition: Long? = this.playHeadPosition

        currentVastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { impressionTracking() }

        currentVastAdModel.impressionEvents.fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = currentPlayHeadPosition,
        )

        AdEventTracker.log(
            adIdentifier = vastAdModel.adIdentifier,
            eventType = AdEventType.AD_IMPRESSION,
            message = null,
            priority = Log.INFO,
            throwable = null,
        )
    }

    fun trackVideoStart() {
        // isVideoStarted gates both pauseVideo and the resume branch in onResume. Before this
        // point, lifecycle events never pause or resume playback.
        this.isVideoStarted = true

        val currentVastAdModel = this.vastAdModel
        val currentVideoDuration = this.videoDuration

        currentVastAdModel.omidSession?.let { session ->
            val isAdMuted = currentVastAdModel.isMuted
            session.runOmid(tag = OMID_TAG, priority = Log.WARN) {
                impressionOccurredTracking(
                    videoDuration = currentVideoDuration,
                    isMuted = isAdMuted,
                )
            }
        }

        // Only progress events with a zero offset fire at the start
        currentVastAdModel.progressEvents.filter(predicate = { it.offset == 0L }).fireTrackingEvents(
            adModel = currentVastAdModel,
            playHeadPosition = 0L,
        )

        AdEventTracker.log(
            adIdentifier = vastAdModel.adIdentifier,
            eventType = AdEventType.AD_VIDEO_STARTED,
            message = null,
            priority = Log.INFO,
            throwable = null,
        )
    }

    /**
     * Takes the ad identifier from the Intent rather than from vastAdModel, so it can report
     * failures before the model is loaded. It reports -1 when the extra is missing.
     */
    fun showFailure(
        message: String?,
        throwable: Throwable?,
    ) {
        AdEventTracker.log(
            adIdentifier = intent.getIntExtra(AD_IDENTIFIER, NO_AD_IDENTIFIER_ERROR_CODE),
            eventType = AdEventType.AD_SHOW_FAILED,
            message = message,
            priority = Log.ERROR,
            throwable = throwable,
        )

        startSimidAd()
    }

    /**
     * Builds the root layout. Child order sets the z-order: ad view, hidden companion,
     * close/countdown, mute button, then icon, each added later drawn on top.
     */
    fun buildLayout(): FrameLayout {
        val baseLayout = FrameLayout(this)

        baseLayout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        (vastAdModel.vpaidCreative != null).let presentation@{
            if (it) {
                // The creative's existing player is detached from any previous parent before
                // reuse, then wired to this activity with a readiness check. If the creative has
                // no player, vpaidPlayer stays null while the type is still VPAID, and the adView
                // lookup below fails with MissingLayoutException.
                vpaidPlayer = vastAdModel.vpaidCreative?.vpaidPlayer?.let { player ->
                    player.apply {
                        removeFromParent()

                        addListener(listener = this@FullscreenAdActivity)

                        launchVpaidReadyChecker(callback = VpaidReadyCallback(this@FullscreenAdActivity))
                    }
                }

                adPresentationType = AdPresentationType.VPAID

                return@presentation
            }

            vastAdModel.simidCreative.let { simidCreative ->
                if (simidCreative != null) {
                    simidSession = runOmid {
                        vastAdModel.simidCreative?.createSimid(
                            listener = this,
                            context = this,
                        )
                    }

                    adPresentationType = AdPresentationType.SIMID

                    return@presentation
                }
            }

            // A null media URL only logs a warning. The type is still set to VIDEO and videoPlayer
            // stays null, so the layout then fails with MissingLayoutException.
            videoPlayer = vastAdModel.mediaUrl.let { mediaUrl ->
                mediaUrl?.let {
                    VideoPlayer(
                        context = this@FullscreenAdActivity,
                        id = VIDEO_VIEW_ID,
                        mediaUrl = mediaUrl,
                        playbackListener = this@FullscreenAdActivity,
                    )
                } ?: run {
                    SdkLogger.warning(tag = LOG_TAG, message = "Video media URL is null")
                    null
                }
            }

            adPresentationType = AdPresentationType.VIDEO
        }

        // The companion view is built for every presentation type whenever the model has a
        // companion. It stays hidden until showCompanion runs.
        companionView = vastAdModel.companion?.let { companionCreative ->
            CompanionView(
                context = this,
                companionId = companionCreative.resource,
                iconClickListener = IconClickListener(
                    activity = this,
                    companionCreative = companionCreative,
                ),
                errorListener = CompanionErrorListener(activity = this),
            )
        }

        closeAndCountdownView = CloseAndCountdownView(
            context = this,
            closeClickListener = CloseClickListener(activity = this),
        )

        muteButtonView = MuteButtonView(
            context = this,
            id = MUTE_BUTTON_ID,
            muteButtonClickListener = MuteButtonClickListener(activity = this),
        )

        iconView = vastAdModel.icon?.let { icon ->
            IconView(
                context = this,
                id = ICON_VIEW_ID,
                icon = icon,
                iconClickCallback = IconClickCallback(
                    activity = this,
                    icon = icon,
                ),
                iconErrorCallback = IconErrorCallback,
            )
        }

        // The same VPAID, SIMID, video order picks the one view to show. With none of them, the
        // failure is reported and the bare black layout is still returned, and onCreate sets it as
        // content.
        val adView: ViewGroup = vpaidPlayer ?: simidSession ?: videoPlayer ?: run {
            showFailure(
                message = MissingLayoutException().message,
                throwable = null,
            )
            return baseLayout
        }

        // The main ad view is registered before the session starts, and both happen before the
        // friendly obstructions are added.
        vastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { registerAdView(view = adView) }
        vastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) { startAdSession() }

        baseLayout.addView(adView)

        // Added with GONE so it takes no space and is not seen until showCompanion switches it on.
        companionView?.let { fullscreenCompanionView ->
            fullscreenCompanionView.visibility = View.GONE
            baseLayout.addView(fullscreenCompanionView)
        }

        baseLayout.addView(closeAndCountdownView)

        muteButtonView.let { currentMuteButtonView ->
            currentMuteButtonView.setMuteInsetListener()

            baseLayout.addView(currentMuteButtonView)
        }

        // Marking the overlays as friendly obstructions keeps measurement from counting them as
        // covering the ad.
        vastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) {
            addFriendlyObstruction(
                view = closeAndCountdownView,
                friendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD,
                reasonDetailed = "Countdown and close ad icon",
            )
        }

        vastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) {
            addFriendlyObstruction(
                view = muteButtonView,
                friendlyObstructionPurpose = FriendlyObstructionPurpose.VIDEO_CONTROLS,
                reasonDetailed = "Mute Unmute control button",
            )
        }

        iconView?.let { currentIconView ->
            baseLayout.addView(currentIconView)

            vastAdModel.omidSession?.runOmid(tag = OMID_TAG, priority = Log.WARN) {
                addFriendlyObstruction(
                    view = currentIconView,
                    friendlyObstructionPurpose = FriendlyObstructionPurpose.OTHER,
                    reasonDetailed = "Industry Icon",
                )
            }
        }

        vastAdModel.omidSession?.let {
            // Interstitials pass 5.0F as the skip offset. Every other ad type passes null.
            val skipOffset: Float? = if (vastAdModel.adType == AdType.INTERSTITIAL) {
                5.0F
            } else {
                null
            }

            it.runOmid(tag = OMID_TAG, priority = Log.WARN) { loadedTracking(interstitialSkipOffset = skipOffset) }
        }

        // After recreation the companion is shown again instead of the ad view, matching what was
        // on screen before.
        if (isCompanionShown) {
            showCompanion()
        }

        return baseLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 33 and above, an empty back callback consumes back gestures, matching the empty
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { }
        }

        try {
            // Has to run before setContentView, which happens further down in this method.
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            window.decorView.setBackgroundColor(Color.BLACK)

            val adIdentifier = intent.getIntExtra(AD_IDENTIFIER, NO_AD_IDENTIFIER_ERROR_CODE)
            val unitId = intent.getStringExtra(UNIT_ID)

            // The identifier is checked first, so an Intent missing both extras reports
            // MissingAdIdentifierException.
            when {
                adIdentifier == NO_AD_IDENTIFIER_ERROR_CODE -> {
                    showFailure(
                        message = MissingAdIdentifierException().message,
                        throwable = null,
                    )
                    return
                }

                unitId == null -> {
                    showFailure(
                        message = MissingUnitIdException().message,
                        throwable = null,
                    )
                    return
                }

                else -> {}
            }

            // Restore runs before anything else is loaded. It can set adPresentationType and, for
            // VIDEO only, vastAdModel.
            optionallyInitialiseOnRestore(bundle = savedInstanceState)

            // adPresentationType can only be non-null here after a restore, because buildLayout
            // has not run yet. Restored VPAID and SIMID ads do not rebuild; they go straight to
            // startSimidAd.
            if (
                adPresentationType == AdPresentationType.VPAID ||
                adPresentationType == AdPresentationType.SIMID
            ) {
                return startSimidAd()
            }

            // The repository is used only when restore did not already supply a model.
            if (!::vastAdModel.isInitialized) {
                AdModelRepository
                    .load(
                        unitId = unitId,
                        adIdentifier = adIdentifier,
                        modelClass = VastAdModel::class,
                    )?.let { adModel ->
                        vastAdModel = adModel
                    } ?: run {
                    showFailure(
                        message = MissingAdModelException().message,
                        throwable = null,
                    )
                    return
                }
            }

            // Stops setup when the model gives nothing to play.
            vastAdModel.mediaUrl ?: vpaidPlayer ?: run {
                showFailure(
                    message = MissingMediaUrlException().message,
                    throwable = null,
                )
                return
            }

            // A measurement session is created only when the ad carries verification entries.
            // Otherwise every omidSession call in this class is skipped.
            if (vastAdModel.adVerifications.isNotEmpty()) {
                vastAdModel.omidSession = OmidAdSession(
                    fullscreenAdActivity = this,
                    vastAdModel = vastAdModel,
                )
            }

            buildLayout().let { v ->
                setContentView(v)

                // Keeps the screen on, draws edge to edge, and hides the status and navigation
                // bars. A swipe brings the bars back only briefly.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowInsetsControllerCompat(window, v).let {
                    it.hide(WindowInsetsCompat.Type.systemBars())
                    it.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                }
            }

            // Registers the lifecycle receiver for this ad only once, even if onCreate runs again
            // on the same instance.
            if (!AdEventTracker.contains(lifecycleReceiver)) {
                AdEventTracker.register(
                    observer = lifecycleReceiver,
                    adId = adIdentifier,
                )
            }

            // This observer is assigned last, so its isInitialized check marks that setup
            // finished. Passing true for descendants means changes under any Settings.System URI
            // are reported.
            settingsContentObserver = SettingsContentObserver(
                activity = this,
                volumeChange = SettingsVolumeListener(activity = this),
            )
            contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                settingsContentObserver,
            )

            // Only one of these players is non-null, so only the chosen presentation starts.
            videoPlayer?.play()

            vpaidPlayer?.run {
                // A VPAID ad that has already loaded switches to SHOWING now. Otherwise it is
                // flagged to show as soon as it finishes loading.
                if (vpaidAdState == AdState.LOADED) {
                    changeVpaidAdState(newAdState = AdState.SHOWING)
                } else {
                    showVpaidAdAfterLoad = true
                }
            }

            simidSession?.onStart()
        } catch (throwable: Throwable) {
            // Any throwable during setup is logged as AD_SHOW_FAILED. Setting isErrorShown then
            // suppresses AD_CLOSED in onDestroy, and lifecycleReceiverCallback is left to finish
            // the flow.
            AdEventTracker.log(
                adIdentifier = intent.getIntExtra(AD_IDENTIFIER, NO_AD_IDENTIFIER_ERROR_CODE),
                eventType = AdEventType.AD_SHOW_FAILED,
                message = ShowFailedMessage().message,
                priority = Log.ERROR,
                throwable = throwable,
            )
            isErrorShown = true

            adScope.launch {
                lifecycleReceiverCallback(
                    activity = this@FullscreenAdActivity,
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState
            .apply {
                // This marker is what optionallyInitialiseOnRestore checks. A Bundle without it is
                // ignored.
                putBoolean(IS_RESTORED_KEY, true)
                putBoolean(IS_VIDEO_COMPLETED_KEY, isVideoCompleted)
                putBoolean(IS_AD_STOPPED, isAdStopped)
                putSerializable(PLAY_HEAD_POSITION_KEY, playHeadPosition)
                putLong(VIDEO_DURATION_KEY, videoDuration)
                putBoolean(IS_SKIPPED_KEY, isSkipped)
                putBoolean(IS_COMPANION_FAILED_TO_LOAD_KEY, isCompanionFailed)
                putBoolean(IS_OPENED_KEY, isOpened)
                // The enum is stored by name, and restore turns it back with valueOf.
                putString(AD_TYPE_KEY, adPresentationType.toString())
                putBoolean(IS_COMPANION_SHOWN_KEY, isCompanionShown)
                putBoolean(IS_PAUSED_KEY, isPaused)
                putBoolean(
                    IS_ON_SCREEN_ICON_MUTED_KEY,
                    isIconMuted,
                )
                putBoolean(IS_MUTED_KEY, isMuted)
                // The whole model is saved as a Serializable. Restore reads it back only for VIDEO
                // presentations.
                putSerializable(
                    AD_MODEL_KEY,
                    vastAdModel,
                )
            }
    }

    /**
     * Runs only for a Bundle written by onSaveInstanceState. Because the process may have died, it
     * first re-initialises the SDK singletons, the download service and the impression work, then
     * reloads the SDK config and the activity's flags.
     */
    fun optionallyInitialiseOnRestore(bundle: Bundle?) {
        bundle?.let { nonNullBundle ->
            if (nonNullBundle.getBoolean(IS_RESTORED_KEY, false)) {
                SdkLogger.debug(tag = LOG_TAG, message = "Restoring SDK after process death")

                MobileAds.context = this.applicationContext

                MobileAds.runOmid(
                    failure = SdkInitFailedException(),
                    priority = Log.WARN,
                    block = SdkInitCallback,
                )

                MobileAds.runOmid(
                    failure = SdkSetupFailedException(),
                    priority = Log.WARN,
                    block = SdkRestoreCallback(context = this),
                )

                // Starts the media3 download service, using the application context so it is not
                // tied to this activity.
                DownloadService.start(
                    this.applicationContext,
                    EltetorDownloadService::class.java,
                )

                // This scope is not tied to the activity, so the impression work outlives it.
                CoroutineScope(Dispatchers.IO).launch { impressionCoroutine() }

                // Decode the SDK config persisted before the process was killed
                val restoredSdkConfig: SdkConfig? = runCatching {
                    val preferences = SharedPrefsHolder.preferences ?: return@runCatching null
                    val encodedConfig = preferences.getString("SDK_CONFIG", null) ?: return@runCatching null
                    ObjectInputStream(ByteArrayInputStream(Base64.decode(encodedConfig, Base64.DEFAULT))).use { stream ->
                        stream.readObject() as SdkConfig
                    }
                }.getOrNull()

                val isSdkRestored = restoredSdkConfig?.let { config ->
                    MobileAds.sdkConfig = config
                    SdkConfigHolder.publisherId = config.publisherId
                    SdkConfigHolder.isTestModeOn = config.isTestModeOn
                    true
                } ?: run {
                    SdkLogger.debug(tag = LOG_TAG, message = RestoreFailedException().message)
                    false
                }

                // A missing config is reported as a failure, but the flags below are still
                // restored.
                if (!isSdkRestored) {
                    showFailure(
                        message = SdkConfigMissingException().message,
                        throwable = null,
                    )
                }

                this.isVideoCompleted = nonNullBundle.getBoolean(IS_VIDEO_COMPLETED_KEY)
                this.isAdStopped = nonNullBundle.getBoolean(IS_AD_STOPPED)
                // From API 33, the typed getSerializable overload is used;
                // Long::class.javaObjectType asks for the boxed Long so a stored null comes back
                // as null.
                this.playHeadPosition = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    nonNullBundle.getSerializable(PLAY_HEAD_POSITION_KEY, Long::class.javaObjectType)
                } else {
                    nonNullBundle.getSerializable(PLAY_HEAD_POSITION_KEY)
                } as Long?
                this.videoDuration = nonNullBundle.getLong(VIDEO_DURATION_KEY)
                this.isSkipped = nonNullBundle.getBoolean(IS_SKIPPED_KEY)
                this.isCompanionFailed = nonNullBundle.getBoolean(IS_COMPANION_FAILED_TO_LOAD_KEY)
                this.isOpened = nonNullBundle.getBoolean(IS_OPENED_KEY)
                this.adPresentationType =
                    nonNullBundle.getString(AD_TYPE_KEY)?.let { typeName ->
                        AdPresentationType.valueOf(typeName)
                    }
                this.isCompanionShown = nonNullBundle.getBoolean(IS_COMPANION_SHOWN_KEY)
                this.isPaused = nonNullBundle.getBoolean(IS_PAUSED_KEY)

                // Mute state and the model are restored only for VIDEO, since onCreate returns
                // early for VPAID and SIMID before it needs them.
                if (this.adPresentationType == AdPresentationType.VIDEO) {
                    this.isIconMuted = nonNullBundle.getBoolean(IS_ON_SCREEN_ICON_MUTED_KEY)
                    this.isMuted = nonNullBundle.getBoolean(IS_MUTED_KEY)
                    this.vastAdModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        nonNullBundle.getSerializable(AD_MODEL_KEY, VastAdModel::class.java)
                    } else {
                        nonNullBundle.getSerializable(AD_MODEL_KEY)
                    } as VastAdModel
                }
            }
        }
    }

    /**
     * Lifts the mute button above the navigation bar. A bottom system-bar inset of 48 px gives
     * bottomMargin 48, while a zero inset leaves the margin as it was. The listener is set on the
     * decor view, replacing any listener set there before.
     */
    fun MuteButtonView.setMuteInsetListener() {
        val muteButton = this

        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bottomInset = insets.getInsets(WindowInsets.Type.systemBars()).bottom
                if (bottomInset > 0) {
                    (muteButton.layoutParams as? FrameLayout.LayoutParams)
                        ?.let { it.bottomMargin = bottomInset }
                }
            } else {
                @Suppress("DEPRECATION")
                val bottomInset = insets.systemWindowInsetBottom
                if (bottomInset > 0) {
                    (muteButton.layoutParams as? FrameLayout.LayoutParams)
                        ?.let { it.bottomMargin = bottomInset }
                }
            }
            // The insets are passed on to the view's own handling, so the decor view still applies
            // them as usual.
            view.onApplyWindowInsets(insets)
        }
    }

    /**
     * An empty or null URL logs a warning and clears isClickInProgress so the icon can be tapped
     * again. A real URL pauses playback first, then opens in a Custom Tab, and onResume restarts
     * playback when the user returns.
     */
    fun openClickUrl(clickThrough: String?) {
        if (
            clickThrough.isNullOrEmpty()
        ) {
            SdkLogger.warning(tag = LOG_TAG, message = EmptyUrlException(clickThrough).message)
            isClickInProgress = false
            return
        }

        pauseVideo()
        launchCustomTab(
            customTabsIntent = CustomTabsIntent.Builder().build(),
            context = this,
            uri = Uri.parse(clickThrough),
        )
    }

    /**
     * Used as the common hand-off after errors, closes without a companion, and restored VPAID or
     * SIMID ads.
     */
    fun startSimidAd() {
        adScope.launch { simidStartCoroutine(activity = this@FullscreenAdActivity) }
    }

    /**
     * Pauses only when playback has started, is not already paused and has not completed. The call
     * on each player is a safe call, so only the active presentation reacts.
     */
    fun pauseVideo() {
        if (!isPaused &&
            this.isVideoStarted &&
            !this.isVideoCompleted
        ) {
            videoPlayer?.pause()
            vpaidPlayer?.pauseAd()
            simidSession?.onPause()
        }
    }

    /**
     * Each player is torn down and its field nulled, so later pause, resume and volume calls skip
     * it. The video listener is replaced before the pause, so callbacks from the pause go to
     * NoOpCallback rather than to this activity.
     */
    fun releaseAds() {
        simidSession?.onDestroy()
        simidSession = null

        vpaidPlayer?.destroyVpaid()
        vpaidPlayer = null

        videoPlayer?.run {
            setPlaybackListenerCallback(NoOpCallback())
            pause()
            removeFromParent()
        }
        videoPlayer = null
    }

    /**
     * Does nothing without a companion view, and isCompanionShown stays false in that case.
     * Otherwise it hides every ad view and the mute button, then shows the companion.
     */
    fun showCompanion() {
        companionView?.run {
            isCompanionShown = true
            videoPlayer?.visibility = View.GONE
            vpaidPlayer?.visibility = View.GONE
            simidSession?.visibility = View.GONE
            muteButtonView.visibility = View.GONE
            visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * These ids are generated once, when the companion object is initialised. generateViewId
         * keeps them apart from other generated ids.
         */
        @JvmField
        val VIDEO_VIEW_ID = View.generateViewId()

        @JvmField
        val MUTE_BUTTON_ID = View.generateViewId()

        @JvmField
        val ICON_VIEW_ID = View.generateViewId()

        private const val LOG_TAG = "BMAS"
        private const val OMID_TAG = "BMAS:OMID"

        /**
         * Intent extra keys read by onCreate and showFailure.
         */
        private const val AD_IDENTIFIER = "AD_IDENTIFIER"
        private const val UNIT_ID = "UNIT_ID"
        /**
         * getIntExtra returns this value when the identifier extra is absent, and onCreate treats
         * it as missing.
         */
        private const val NO_AD_IDENTIFIER_ERROR_CODE = -1

        /**
         * Bundle keys shared by onSaveInstanceState and optionallyInitialiseOnRestore. Both must
         * use the same key for each value.
         */
        private const val IS_RESTORED_KEY = "IS_RESTORED_KEY"
        private const val IS_VIDEO_COMPLETED_KEY = "IS_VIDEO_COMPLETED_KEY"
        private const val IS_AD_STOPPED = "IS_AD_STOPPED"
        private const val PLAY_HEAD_POSITION_KEY = "PLAY_HEAD_POSITION_KEY"
        private const val VIDEO_DURATION_KEY = "VIDEO_DURATION_KEY"
        private const val IS_SKIPPED_KEY = "IS_SKIPPED_KEY"
        private const val IS_COMPANION_FAILED_TO_LOAD_KEY = "IS_COMPANION_FAILED_TO_LOAD_KEY"
        private const val IS_OPENED_KEY = "IS_OPENED_KEY"
        private const val AD_TYPE_KEY = "AD_TYPE_KEY"
        private const val IS_COMPANION_SHOWN_KEY = "IS_COMPANION_SHOWN_KEY"
        private const val IS_PAUSED_KEY = "IS_PAUSED_KEY"
        private const val IS_ON_SCREEN_ICON_MUTED_KEY = "IS_ON_SCREEN_ICON_MUTED_KEY"
        private const val IS_MUTED_KEY = "IS_MUTED_KEY"
        private const val AD_MODEL_KEY = "AD_MODEL_KEY"

        @JvmStatic
        fun launchCustomTab(
            customTabsIntent: CustomTabsIntent,
            context: Context,
            uri: Uri?,
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V")
            if (uri == null) {
                return
            }
            customTabsIntent.launchUrl(context, uri)
        }
    }
}
