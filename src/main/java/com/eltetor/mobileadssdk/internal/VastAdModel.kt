package com.eltetor.mobileadssdk.internal

import android.content.Context
import core.AdInteractionListener
import core.OmidAdSession
import core.SimidSession
import core.VideoPlaybackListener
import core.VpaidPlayer
import java.io.Serializable

/** A VAST tracking URL; its macros are filled when it fires. */
open class TrackingEvent(val url: String) : Serializable

class QuartileEvent(url: String, val quartile: Float) : TrackingEvent(url)

/** A progress tracker, fired once the play head reaches [offset] milliseconds. */
class ProgressEvent(url: String, val offset: Long) : TrackingEvent(url)

/**
 * parameters is null when the verification passes none.
 */
class AdVerification(val vendorKey: String, val javaScriptUrl: String, val parameters: String?) : Serializable

/** The VPAID player is loaded with the ad, so it is a view and is not saved. */
class VpaidCreative(val creativeUrl: String, val adParameters: String) : Serializable {
    /**
     * Transient, so after restore this is null and the player must be created again.
     */
    @Transient
    var vpaidPlayer: VpaidPlayer? = null
}

class SimidCreative(val creativeUrl: String, val mediaUrl: String) : Serializable {
    /**
     * The listener serves both roles, so its type must implement both interfaces.
     */
    fun <L> createSimid(listener: L, context: Context): SimidSession
        where L : VideoPlaybackListener, L : AdInteractionListener =
        SimidSession(context, this, listener, listener)
}

/**
 * Every part is Serializable so the model can be saved; clickEvents defaults to empty, never null.
 */
class CompanionCreative(
    val resource: String,
    val clickThroughUrl: String?,
    val clickEvents: List<TrackingEvent> = emptyList(),
) : Serializable

class VastIcon(
    val resource: String,
    val width: Int,
    val height: Int,
    val clickThroughUrl: String?,
    val clickEvents: List<TrackingEvent> = emptyList(),
) : Serializable

/** A loaded VAST ad. It is saved with the activity's state, so every part is Serializable. */
class VastAdModel(
    val adIdentifier: Int,
    val adType: AdType,
    val mediaUrl: String?,
    val clickThroughUrl: String? = null,
    val impressionEvents: List<TrackingEvent> = emptyList(),
    val clickEvents: List<TrackingEvent> = emptyList(),
    val closeEvents: List<TrackingEvent> = emptyList(),
    val muteEvents: List<TrackingEvent> = emptyList(),
    val unmuteEvents: List<TrackingEvent> = emptyList(),
    val pauseEvents: List<TrackingEvent> = emptyList(),
    val resumeEvents: List<TrackingEvent> = emptyList(),
    val completeEvents: List<TrackingEvent> = emptyList(),
    val errorEvents: List<TrackingEvent> = emptyList(),
    val quartileEvents: List<QuartileEvent> = emptyList(),
    val progressEvents: List<ProgressEvent> = emptyList(),
    val vpaidCreative: VpaidCreative? = null,
    val simidCreative: SimidCreative? = null,
    val companion: CompanionCreative? = null,
    val icon: VastIcon? = null,
    val adVerifications: List<AdVerification> = emptyList(),
) : Serializable {
    /**
     * Saved with the model, so the mute choice survives a restore.
     */
    var isMuted = false

    /**
     * Not saved; null after restore.
     */
    @Transient
    var omidSession: OmidAdSession? = null

    /**
     * Private with a one-way setter: once true, it never goes back to false.
     */
    private var userRewarded = false

    fun isUserRewarded() = userRewarded

    fun markUserRewarded() {
        userRewarded = true
    }
}

/** The SDK config, persisted Base64-serialized under "SDK_CONFIG" so it survives process death. */
class SdkConfig(val publisherId: String?, val isTestModeOn: Boolean) : Serializable
