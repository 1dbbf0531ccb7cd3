/*
 * Re-sends a dropbox's unsent uploads from a WorkManager worker that runs in the foreground under
 * a background-jobs notification. doWork first promotes itself to foreground, then checks that the
 * session is online, stores the pending count in pendingAtStart, reports the run and executes the
 * uploads. The returned success and fail counts decide between success and retry. onStopped reads
 * pendingAtStart to report the same count if the worker is stopped. Every retry branch requires
 * runAttemptCount below 3.
 */
package com.norvibex.lanvodex.Network.NetworkUpload

import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.norvibex.lanvodex.Analytics.WorkerStopMetrics
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Notification.BackgroundNotificationManager
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils

/**
 * Re-issues all unsent/failed upload items from PostMessageDropbox.
 *
 * Runs as a foreground worker and needs an online session; otherwise it retries
 * up to three attempts.
 */
class ReIssuePendingUploadsWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {

    companion object {
        const val TAG = "ReIssuePendingUploadsWorker"
        const val UNIQUE_WORK_NAME = "reissue_pending_uploads"
    }

    private val logger = RVLog(TAG)

    // Pending count captured at doWork start, so onStopped can report it
    // without querying the dropbox again.
    @Volatile
    private var pendingAtStart: Int = -1

    override fun doWork(): Result {
        return try {
            ErrorReporter.log("ReIssuePendingUploadsWorker: doWork started, attempt=$runAttemptCount")
            // Uses the same ForegroundInfo that getForegroundInfoAsync returns, so both paths show
            // the same notification.
            setForegroundAsync(getForegroundInfo(applicationContext))
            val sm = SessionManager.getInstance()
            if (sm == null || !sm.isSessionOnline) {
                ErrorReporter.log("ReIssuePendingUploadsWorker: session not online, will retry later")
                // While offline, attempts 0, 1 and 2 retry. From attempt 3 on, the worker ends
                // with success, so no further retry is scheduled.
                if (runAttemptCount < 3) Result.retry() else Result.success()
            } else {
                // If getInstance returns null or another type, the safe cast yields null and the
                // worker ends with failure, which is never retried.
                val dropbox = PostMessageDropbox.getInstance() as? PostMessageDropbox
                if (dropbox == null) {
                    logger.warn("ReIssuePendingUploadsWorker: dropbox instance is null, skipping")
                    Result.failure()
                } else {
                    // If counting throws, the field holds -1, the same value as before counting,
                    // so the metrics cannot tell these two cases apart.
                    pendingAtStart = try { dropbox.getUnsentCountForUserMessages() } catch (_: Exception) { -1 }
                    WorkerStopMetrics.reportRun(this, TAG, pendingAtStart)
                    val (successCount, failCount) = dropbox.executeUploadsDirectFromDropbox()
                    ErrorReporter.log("ReIssuePendingUploadsWorker: doWork completed, successCount=$successCount, failCount=$failCount")
                    when {
                        failCount == 0 -> Result.success()
                        // For example, 2 succeeded and 1 failed: attempt 1 retries, while attempt
                        // 3 falls through to success.
                        successCount > 0 && runAttemptCount < 3 -> Result.retry()
                        else -> {
                            // Nothing succeeded, or retries are used up: finish without retrying.
                            ErrorReporter.log("ReIssuePendingUploadsWorker: all uploads failed, skipping retry to avoid hammering backend")
                            Result.success()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("ReIssuePendingUploadsWorker: doWork failed: ${e.message}")
            Utils.handleException(logger, e)
            ErrorReporter.report(e)
            // Unexpected exceptions retry like the offline case, but once retries are used up the
            // worker ends with failure rather than success.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> {
        val future = SettableFuture.create<ForegroundInfo>()
        future.set(getForegroundInfo(applicationContext))
        return future
    }

    private fun getForegroundInfo(context: Context): ForegroundInfo {
        val notification = BackgroundNotificationManager.getInstance()
            .getNotificationBuilderForBackgroundJobs(context, "other_notif_channel_updated_importance")
            .build()
        return if (BuildConfigUtil.isQOrGreater()) {
            // The data-sync service type is passed only on Android Q and later. Both branches use
            // notification id 10.
            ForegroundInfo(10, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(10, notification)
        }
    }

    override fun onStopped() {
        super.onStopped()
        // Reports -1 when the worker stopped before counting or when counting threw.
        WorkerStopMetrics.report(this, TAG, pendingAtStart)
    }
}
