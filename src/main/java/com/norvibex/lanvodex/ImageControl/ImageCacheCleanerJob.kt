/*
 * WorkManager worker that empties the shared ImageCache while running as a foreground task with a
 * background-job notification. doWork first promotes the worker to the foreground, then clears the
 * cache and maps the outcome to a WorkManager result. onStopped records metrics when the system
 * halts the worker.
 */
package com.norvibex.lanvodex.ImageControl

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.norvibex.lanvodex.Analytics.WorkerStopMetrics
import com.norvibex.lanvodex.Notification.BackgroundNotificationManager
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.RVLog

class ImageCacheCleanerJob(
    appContext: Context, workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    private val logger = RVLog(this.javaClass.simpleName)
    override fun doWork(): Result {

        // Promotion is requested before the cache is cleared, so the work runs under a visible
        // notification. On Q and later the data sync foreground service type is also supplied.
        setForegroundAsync(getForegroundInfo(applicationContext))
        var r: Result = Result.retry()
        try {
            ImageCache.getInstance().clearCache()
            r = Result.success()
        } catch (e: Exception) {
            // An Exception ends the run as failure rather than retry, so the request's backoff
            // policy does not apply. A periodic request still runs again at its next interval.
            ErrorReporter.report(e)
            r = Result.failure()
        }
        return r
    }

    private fun getForegroundInfo(context: Context): ForegroundInfo {
        return if(BuildConfigUtil.isQOrGreater()) {
            ForegroundInfo(
                BackgroundNotificationManager.LANVODEX_BG_TASK_NOTIFICATION_ID,
                BackgroundNotificationManager.getInstance().getNotificationBuilderForBackgroundJobs(context, "other_notif_channel_updated_importance").build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

            )
        } else {
            ForegroundInfo(
                BackgroundNotificationManager.LANVODEX_BG_TASK_NOTIFICATION_ID,
                BackgroundNotificationManager.getInstance()
                    .getNotificationBuilderForBackgroundJobs(context, "other_notif_channel_updated_importance").build()
            )
        }
    }

    override fun onStopped() {
        super.onStopped()
        WorkerStopMetrics.report(this, ImageCacheCleanerJob::class.java.simpleName)
    }
}
