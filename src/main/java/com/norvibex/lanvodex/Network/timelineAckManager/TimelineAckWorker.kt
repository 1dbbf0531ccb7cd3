/*
 * Runs in the background to POST a high water mark to a given uri as a timeline acknowledgement,
 * and tells WorkManager how it went. doWork first moves the job into the foreground with a
 * notification, then reads the mark and uri from the input data that TimelineAckInterfaceProdImpl
 * packed. It builds and sends the request in makeNetworkRequest and maps the request's resulting
 * status to success, retry or failure. getForegroundInfoAsync and doWork share getForegroundInfo,
 * so both show the same notification under id 10.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.norvibex.lanvodex.Analytics.WorkerStopMetrics
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Notification.BackgroundNotificationManager
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.UnitTestableUtils
import org.json.JSONObject

class TimelineAckWorker(
    val context: Context,
    val parameters: WorkerParameters
) : Worker(context, parameters) {
    private val logger = RVLog("RVNetClient")

    companion object{
        const val TAG = "TimelineAckWorker"
        const val BUNDLE_KEY_CURRENT_HIGH_WATER_MARK = "currentHighWaterMark"
        const val BUNDLE_URI = "uri"
        const val BUNDLE_KEY_TAG = "jobTag"
    }

    override fun doWork(): Result {
        // Promotes the job before any network work starts; the returned future is not awaited.
        setForegroundAsync(getForegroundInfo(context))

        // A missing mark falls back to 0, and the job still sends it.
        val highWaterMark = parameters.inputData.getLong(BUNDLE_KEY_CURRENT_HIGH_WATER_MARK, 0L)
        // A missing uri becomes empty and takes the failure branch below, so it is reported rather
        // than retried.
        val uri = parameters.inputData.getString(BUNDLE_URI) ?: ""
        if(uri.isNotEmpty()){
            val request = makeNetworkRequest(highWaterMark, uri)
            return when(request.status) {
                SessionManagerRequest.STATUS_COMPLETED -> { // Success
                    Result.success()
                }
                // Only this status retries, which triggers the exponential backoff set when the
                // job was scheduled.
                SessionManagerRequest.STATUS_FAILED -> { // Needs to retry
                    logger.error("Ack timeline failed.")
                    Result.retry()
                }
                else -> { // Fallback
                    // Any other status ends the job for good, with no retry.
                    logger.error("Ack timeline failed. Status=" + request.status)
                    Result.failure()
                }
            }
        }else{
            ErrorReporter.report(Exception("Empty uri"))
            return Result.failure()
        }
    }

    /**
     * Returns an already-completed future, since the notification is built synchronously.
     */
    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> {
        val futureObject : SettableFuture<ForegroundInfo> = SettableFuture.create()
        futureObject.set(getForegroundInfo(context))
        return futureObject
    }

    private fun getForegroundInfo(context: Context): ForegroundInfo {
     // From Android Q on, the data-sync foreground service type is passed as well; older versions
     // use the two-argument constructor.
     return if (BuildConfigUtil.isQOrGreater()) {
            ForegroundInfo(
                10,
                BackgroundNotificationManager.getInstance()
                    .getNotificationBuilderForBackgroundJobs(
                        context,
                        "other_notif_channel_updated_importance"
                    ).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }else{
            ForegroundInfo(
                10,
                BackgroundNotificationManager.getInstance()
                    .getNotificationBuilderForBackgroundJobs(
                        context,
                        "other_notif_channel_updated_importance"
                    ).build()
            )
        }
    }

    private fun makeNetworkRequest(highWaterMark: Long, uri: String): SessionManagerRequest {

        // Acknowledges the timeline complete message by POSTing {"high_water_mark": X} to the given uri.
        val higherWaterMarkForOutgoingMessage = UnitTestableUtils.getHigherWaterMarkForOutgoingMessage(highWaterMark)

        val payload = JSONObject()
        payload.put("high_water_mark", higherWaterMarkForOutgoingMessage)

        val request = SessionManagerRequest()
        request.setEndpoint(uri)
        request.setPostBody(payload.toString())
        request.setDontRetry(true)
        request.setMeAsSyncRequest(true)

        // doWork reads request.status as soon as this returns, so the status must already be final
        // when sessionRequest comes back.
        SessionManager.getInstance().sessionRequest(request)
        return request
    }

    /**
     * Records the stop under TAG for metrics once WorkManager stops the worker.
     */
    override fun onStopped() {
        super.onStopped()
        WorkerStopMetrics.report(this, TAG);
    }
}
