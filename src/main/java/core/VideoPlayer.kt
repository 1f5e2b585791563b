/*
 * Plays one media URL with a MediaPlayer drawn on a TextureView and turns its callbacks into
 * playback-listener events. Preparation starts at construction and runs asynchronously; a play
 * call made before it ends is remembered and carried out when it ends. While playing, a ticker on
 * the main handler reports the play head every 250 ms and fires quartile events as their
 * thresholds are passed. Detaching the view stops the ticker and releases the player.
 */
package core

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

/**
 * Plays the ad's media with a MediaPlayer on a TextureView and reports to its listener: the
 * duration, the play head while playing, start and impression once, each quartile once,
 * completion, errors, and pause and resume.
 */
class VideoPlayer(
    context: Context,
    id: Int,
    mediaUrl: String,
    private var playbackListener: VideoPlaybackListener,
) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private val mediaPlayer = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var duration = -1L
    private var isPrepared = false
    /**
     * Set by play before preparation ends and cleared by pause, so a pause in between cancels the
     * deferred start.
     */
    private var playWhenPrepared = false
    private var isStarted = false
    private var isPaused = false
    /**
     * How many of the three quartiles have been reported, from 0 to 3; it never goes back down.
     */
    private var quartilesReported = 0
    private val ticker = object : Runnable {
        override fun run() {
            reportProgress(mediaPlayer.currentPosition.toLong())
            // Reschedules itself, so only removeCallbacks(ticker) stops it.
            handler.postDelayed(this, TICK_MS)
        }
    }

    init {
        this.id = id
        addView(TextureView(context).also { it.surfaceTextureListener = this }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        mediaPlayer.setOnPreparedListener { player ->
            isPrepared = true
            duration = player.duration.toLong()
            playbackListener.onVideoDurationKnown(duration)
            if (playWhenPrepared) {
                play()
            }
        }
        mediaPlayer.setOnCompletionListener {
            handler.removeCallbacks(ticker)
            // Reports the full duration, so any quartile not yet crossed by a tick still fires
            // before completion.
            reportProgress(duration)
            playbackListener.onVideoCompleted()
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            handler.removeCallbacks(ticker)
            playbackListener.onMediaError("Media player error $what ($extra)", null)
            // Returning true marks the error as handled, so the MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            mediaPlayer.setDataSource(mediaUrl)
            mediaPlayer.prepareAsync()
        } catch (exception: Exception) {
            // Posted so the error reaches the listener on the main thread after the constructor
            // has returned.
            handler.post { playbackListener.onMediaError("Cannot open $mediaUrl: ${exception.message}", exception) }
        }
    }

    fun play() {
        if (!isPrepared) {
            playWhenPrepared = true
            return
        }
        // Guards against starting a second ticker while already playing.
        if (mediaPlayer.isPlaying) {
            return
        }
        mediaPlayer.start()
        handler.post(ticker)
        // Start and impression go out once per player; a later play after a pause reports a resume
        // instead.
        if (!isStarted) {
            isStarted = true
            playbackListener.onVideoStarted()
            playbackListener.onImpression()
        } else if (isPaused) {
            playbackListener.onAdResumed()
        }
        isPaused = false
    }

    fun pause() {
        playWhenPrepared = false
        if (!isPrepared || !mediaPlayer.isPlaying) {
            return
        }
        mediaPlayer.pause()
        handler.removeCallbacks(ticker)
        isPaused = true
        playbackListener.onPauseAd()
    }

    fun setIsMuted(isMuted: Boolean) {
        val volume = if (isMuted) 0.0F else 1.0F
        mediaPlayer.setVolume(volume, volume)
    }

    fun setPlaybackListenerCallback(listener: VideoPlaybackListener) {
        playbackListener = listener
    }

    private fun reportProgress(position: Long) {
        playbackListener.onPlayHeadUpdate(position)
        // Each pass checks the next threshold at a further quarter of the duration, so one jump
        // can fire several events. With duration 20000 and none reported, position 12000 passes
        // 5000 and 10000, firing first quartile then midpoint, but not 15000.
        while (quartilesReported < 3 && duration > 0 && position >= duration * (quartilesReported + 1) / 4) {
            quartilesReported++
            when (quartilesReported) {
                1 -> playbackListener.onFirstQuartile()
                2 -> playbackListener.onMidpoint()
                else -> playbackListener.onThirdQuartile()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacks(ticker)
        mediaPlayer.release()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) =
        mediaPlayer.setSurface(Surface(surface))

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the framework release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private companion object {
        const val TICK_MS = 250L
    }
}
