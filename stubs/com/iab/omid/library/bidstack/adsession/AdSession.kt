// Stand-in for the IAB OM SDK partner build (com.iab.omid.library.bidstack.adsession, not served):
// the session types a native video session uses. State is kept and checked; events are logged.
package com.iab.omid.library.bidstack.adsession

import android.util.Log
import android.view.View
import com.iab.omid.library.bidstack.Omid
import com.iab.omid.library.bidstack.adsession.media.VastProperties
import java.lang.ref.WeakReference
import java.net.URL

enum class CreativeType { VIDEO }

enum class ImpressionType { BEGIN_TO_RENDER }

enum class Owner { NATIVE }

enum class FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String) = Partner(name, version)
    }
}

class VerificationScriptResource private constructor(val vendorKey: String, val resourceUrl: URL, val parameters: String?) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String, resourceUrl: URL, parameters: String?) =
            VerificationScriptResource(vendorKey, resourceUrl, parameters)
    }
}

class AdSessionContext private constructor(val partner: Partner, val verificationScriptResources: List<VerificationScriptResource>) {
    companion object {
        /**
         * Only the partner and verification resources are kept; the script content, content URL
         * and custom reference data are dropped, whereas the OM SDK runs that script content to do
         * its measurement.
         */
        @JvmStatic
        fun createNativeAdSessionContext(
            partner: Partner,
            omidJsScriptContent: String,
            verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?,
            customReferenceData: String?,
        ) = AdSessionContext(partner, verificationScriptResources)
    }
}

class AdSessionConfiguration private constructor(val creativeType: CreativeType, val mediaEventsOwner: Owner) {
    companion object {
        /**
         * Impression type, impression owner and script isolation are dropped here, while the OM
         * SDK configuration keeps them.
         */
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean,
        ) = AdSessionConfiguration(creativeType, mediaEventsOwner)
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    private var adView: WeakReference<View>? = null
    private val obstructions = mutableListOf<WeakReference<View>>()
    var isStarted = false
        private set
    var isFinished = false
        private set

    fun registerAdView(view: View) {
        check(!isFinished) { "AdSession is finished" }
        adView = WeakReference(view)
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        check(!isFinished) { "AdSession is finished" }
        obstructions += WeakReference(view)
        log("friendly obstruction $purpose: $detailedReason")
    }

    fun start() {
        check(adView != null) { "No ad view registered" }
        isStarted = true
        log("session started")
    }

    fun finish() {
        isFinished = true
        log("session finished")
    }

    /** Each event needs a started, unfinished session, as the OM SDK requires. */
    internal fun event(name: String) {
        check(isStarted && !isFinished) { "AdSession is not started or is finished" }
        log(name)
    }

    private fun log(message: String) = Log.d("OMID", "${context.partner.name}: $message")

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            check(Omid.isActive()) { "OM SDK is not activated" }
            return AdSession(configuration, context)
        }
    }
}

class AdEvents private constructor(private val session: AdSession) {
    private var isImpressionSent = false

    fun impressionOccurred() {
        check(!isImpressionSent) { "Impression already sent" }
        session.event("impression")
        isImpressionSent = true
    }

    fun loaded(vastProperties: VastProperties) = session.event("loaded skippable=${vastProperties.isSkippable} offset=${vastProperties.skipOffset}")

    companion object {
        // Every call makes a new AdEvents with its own impression flag; the OM SDK allows one
        // AdEvents per session and throws on a second.
        @JvmStatic
        fun createAdEvents(session: AdSession) = AdEvents(session)
    }
}
