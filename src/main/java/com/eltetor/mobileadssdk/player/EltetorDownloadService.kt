/*
 * Runs media3's download service with no foreground notification and no scheduler. Every download
 * goes through one DownloadManager that the companion builds lazily over a single cache folder.
 * The service and any other caller reach it through downloadManager(context).
 */
package com.eltetor.mobileadssdk.player

import android.app.Notification
import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import java.io.File
import java.util.concurrent.Executors

/** Pre-caches creative media in the background, without a foreground notification. */
class EltetorDownloadService : DownloadService(FOREGROUND_NOTIFICATION_ID_NONE) {

    override fun getDownloadManager(): DownloadManager = downloadManager(this)

    override fun getScheduler(): Scheduler? = null

    /**
     * Required by DownloadService: it builds a progress notification on CHANNEL_ID whenever media3
     * asks for one.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        DownloadNotificationHelper(this, CHANNEL_ID)
            .buildProgressNotification(this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements)

    companion object {
        private const val CHANNEL_ID = "eltetor_media"
        private var manager: DownloadManager? = null

        /** One manager per process: a cache folder may be opened only once. */
        @Synchronized
        fun downloadManager(context: Context): DownloadManager = manager ?: run {
            val appContext = context.applicationContext
            val database = StandaloneDatabaseProvider(appContext)
            val cache = SimpleCache(File(appContext.cacheDir, "eltetor_media"), NoOpCacheEvictor(), database)
            DownloadManager(appContext, database, cache, DefaultHttpDataSource.Factory(), Executors.newSingleThreadExecutor())
                .also { manager = it }
        }
    }
}
