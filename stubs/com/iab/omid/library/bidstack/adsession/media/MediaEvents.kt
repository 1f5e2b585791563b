// Stand-in for the IAB OM SDK partner build (com.iab.omid.library.bidstack.adsession.media, not
// served): video media events, checked against their session and logged by it.
package com.iab.omid.library.bidstack.adsession.media

import com.iab.omid.library.bidstack.adsession.AdSession

enum class Position { STANDALONE }

enum class InteractionType { CLICK }

class VastProperties private constructor(val isSkippable: Boolean, val skipOffset: Float?, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        @JvmStatic
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)

        @JvmStatic
        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, null, isAutoPlay, position)
    }
}

class MediaEvents private constructor(private val session: AdSession) {

    fun start(duration: Float, mediaPlayerVolume: Float) {
        require(duration > 0) { "Invalid media duration" }
        require(mediaPlayerVolume in 0f..1f) { "Invalid media volume" }
        session.event("start $duration $mediaPlayerVolume")
    }

    fun firstQuartile() = session.event("firstQuartile")

    fun midpoint() = session.event("midpoint")

    fun thirdQuartile() = session.event("thirdQuartile")

    fun complete() = session.event("complete")

    fun pause() = session.event("pause")

    fun resume() = session.event("resume")

    fun skipped() = session.event("skipped")

    fun volumeChange(mediaPlayerVolume: Float) {
        require(mediaPlayerVolume in 0f..1f) { "Invalid media volume" }
        session.event("volumeChange $mediaPlayerVolume")
    }

    fun adUserInteraction(interactionType: InteractionType) = session.event("adUserInteraction $interactionType")

    companion object {
        // Nothing about the session is checked here; the OM SDK throws when the session already
        // has media events.
        @JvmStatic
        fun createMediaEvents(session: AdSession) = MediaEvents(session)
    }
}
