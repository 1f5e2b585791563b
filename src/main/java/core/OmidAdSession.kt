/*
 * Wraps an Open Measurement native video session, through which the ad screen reports its view,
 * playback and clicks to the VAST model's verification scripts. The constructor activates the SDK
 * when needed and builds the session and both event objects inside runOmid. Until they are set,
 * the fields stay null and every method is a null-checked call. In the OM SDK's order, the screen
 * registers its view, starts the session, reports loaded and impression and then media events, and
 * finishes at the end.
 */
package core

import android.view.View
import android.view.ViewGroup
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.internal.VastAdModel
import com.iab.omid.library.bidstack.Omid
import com.iab.omid.library.bidstack.adsession.AdEvents
import com.iab.omid.library.bidstack.adsession.AdSession
import com.iab.omid.library.bidstack.adsession.AdSessionConfiguration
import com.iab.omid.library.bidstack.adsession.AdSessionContext
import com.iab.omid.library.bidstack.adsession.CreativeType
import com.iab.omid.library.bidstack.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.bidstack.adsession.ImpressionType
import com.iab.omid.library.bidstack.adsession.Owner
import com.iab.omid.library.bidstack.adsession.Partner
import com.iab.omid.library.bidstack.adsession.VerificationScriptResource
import com.iab.omid.library.bidstack.adsession.media.InteractionType
import com.iab.omid.library.bidstack.adsession.media.MediaEvents
import com.iab.omid.library.bidstack.adsession.media.Position
import com.iab.omid.library.bidstack.adsession.media.VastProperties
import java.net.URL

/**
 * An OM SDK native video session for the ad's verification scripts. If the session cannot be
 * made, every call does nothing.
 */
class OmidAdSession(fullscreenAdActivity: FullscreenAdActivity, vastAdModel: VastAdModel) {
    var omidAdSession: AdSession? = null
    /**
     * Each flag turns true when its quartile is reported, and nothing here resets it.
     */
    var isFirstQuartileScheduled = false
    var isMidpointScheduled = false
    var isThirdQuartileScheduled = false
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null
    /**
     * Decides whether onCloseClick reports a skip.
     */
    private var isVideoCompleted = false

    init {
        runOmid {
            // Activation is process-wide and must come before any session is made. It uses the
            // application context so that the activity is not held.
            if (!Omid.isActive()) {
                Omid.activate(fullscreenAdActivity.applicationContext)
            }
            // There is one resource per VAST verification. URL throws on a malformed
            // javaScriptUrl, which ends the block before any session exists.
            val scripts = vastAdModel.adVerifications.map {
                VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendorKey, URL(it.javaScriptUrl), it.parameters)
            }
            // The OM SDK's service script ships inside its partner build; the session takes none here.
            val context = AdSessionContext.createNativeAdSessionContext(Partner.createPartner(PARTNER_NAME, PARTNER_VERSION), "", scripts, null, null)
            // The impression counts from the beginning of rendering, and native code owns both
            // impressions and media events. false leaves the verification scripts unisolated.
            val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false,
            )
            // Both event objects are created before start, as the OM SDK requires, and
            // omidAdSession is assigned only after they exist.
            AdSession.createAdSession(configuration, context).let { session ->
                adEvents = AdEvents.createAdEvents(session)
                mediaEvents = MediaEvents.createMediaEvents(session)
                omidAdSession = session
            }
        }
    }

    /**
     * Must be called before startAdSession, because this view is the one measured for viewability.
     */
    fun registerAdView(view: ViewGroup) = omidAdSession?.registerAdView(view)

    /**
     * Views drawn over the ad, such as a close button, are declared so that they do not count
     * against viewability.
     */
    fun addFriendlyObstruction(view: View, friendlyObstructionPurpose: FriendlyObstructionPurpose, reasonDetailed: String) =
        omidAdSession?.addFriendlyObstruction(view, friendlyObstructionPurpose, reasonDetailed)

    fun startAdSession() = omidAdSession?.start()

    /**
     * After finish the session takes no more events.
     */
    fun omidAdSessionFinish() = omidAdSession?.finish()

    /**
     * A skip offset in seconds, such as 5f, marks the media as skippable, and null marks it as not
     * skippable. Both cases are autoplay and standalone.
     */
    fun loadedTracking(interstitialSkipOffset: Float?) = adEvents?.loaded(
        interstitialSkipOffset?.let { VastProperties.createVastPropertiesForSkippableMedia(it, true, Position.STANDALONE) }
            ?: VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE),
    )

    /**
     * This is the ad-level impression, separate from the media start reported by
     * impressionOccurredTracking.
     */
    fun impressionTracking() = adEvents?.impressionOccurred()

    /** The media start: the duration in seconds and the player volume. */
    fun impressionOccurredTracking(videoDuration: Long, isMuted: Boolean) =
        mediaEvents?.start(videoDuration / 1000.0F, if (isMuted) 0.0F else 1.0F)

    /**
     * The flag is set even when mediaEvents is null.
     */
    fun firstQuartileTracking() {
        isFirstQuartileScheduled = true
        mediaEvents?.firstQuartile()
    }

    fun midpointTracking() {
        isMidpointScheduled = true
        mediaEvents?.midpoint()
    }

    fun thirdQuartileTracking() {
        isThirdQuartileScheduled = true
        mediaEvents?.thirdQuartile()
    }

    /**
     * Marking the video complete keeps a later close from being reported as a skip.
     */
    fun videoCompleteTracking() {
        isVideoCompleted = true
        mediaEvents?.complete()
    }

    fun pauseTracking() = mediaEvents?.pause()

    fun resumeTracking() = mediaEvents?.resume()

    /**
     * Muted maps to volume 0 and unmuted to 1. The player's real volume level is not read.
     */
    fun volumeChangeTracking(isMuted: Boolean) = mediaEvents?.volumeChange(if (isMuted) 0.0F else 1.0F)

    /**
     * Only the fact of a click is reported; the position plays no part.
     */
    fun onClickTracking() = mediaEvents?.adUserInteraction(InteractionType.CLICK)

    /** The OM SDK has no close event: a close before the end is reported as a skip. */
    fun onCloseClick() {
        if (!isVideoCompleted) {
            mediaEvents?.skipped()
        }
    }

    /**
     * The partner identity that every session made here reports to Open Measurement.
     */
    private companion object {
        const val PARTNER_NAME = "Eltetor"
        const val PARTNER_VERSION = "1"
    }
}
