/*
 * Turns system-settings changes into music-stream volume and mute updates, passing them on only
 * when either differs from the last one sent. The observer's handler is on the main looper, and
 * notifyVolumeIfChanged can also be called directly to push the current state.
 */
package core

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.internal.SettingsVolumeListener

/** Watches the system settings and passes on the music volume (0..1) and mute when they change. */
class SettingsContentObserver(
    private val activity: FullscreenAdActivity,
    private val volumeChange: SettingsVolumeListener,
) : ContentObserver(Handler(Looper.getMainLooper())) {
    /**
     * Null until the first report, so the first call always notifies.
     */
    private var lastVolume: Float? = null
    private var lastMuted: Boolean? = null

    override fun onChange(selfChange: Boolean) = notifyVolumeIfChanged()

    fun notifyVolumeIfChanged() {
        val audioManager = activity.getSystemService(AudioManager::class.java) ?: return
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Volume is a fraction of the stream maximum, e.g. 6 of 15 is 0.4; a zero maximum gives 0.
        val volume = if (max > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0.0F
        val muted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
        if (volume != lastVolume || muted != lastMuted) {
            lastVolume = volume
            lastMuted = muted
            volumeChange.onVolumeChange(volume, muted)
        }
    }
}
