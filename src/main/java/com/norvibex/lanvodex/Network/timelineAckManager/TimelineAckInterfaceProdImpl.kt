/*
 * Schedules a one-time background job that acknowledges a timeline-complete message, and lets
 * callers watch that job. acknowledgeTimelineCompleteReceived checks the uri and packs the high
 * water mark and uri into WorkManager input data. It then hands that data to scheduleOneTimeJob,
 * which enqueues a TimelineAckWorker as unique work that needs a connected network. The returned
 * TimelineAckJobResult carries the request id, which trackJobStatus passes to getJobResult to get
 * a WorkInfo future and log how it ends. No mutable state is kept; only the shared unique work
 * name ties successive calls together.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

import android.content.Context
import android.os.Looper
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.UnitTestableUtils
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class TimelineAckInterfaceProdImpl @Inject constructor() : TimelineAckInterface {
    /**
     * Unique work name shared by every acknowledgement, so at most one such job is queued at a
     * time.
     */
    private val oneTimeJobRequestTag = "oneTimeTimelineAck"

    override fun getJobResult(context: Context, jobId: UUID): ListenableFuture<WorkInfo> {
        return UnitTestableUtils.getJobResult(context, jobId);
    }

    override fun trackJobStatus(
        timelineAckJobResult: TimelineAckJobResult,
        initiator: String?,
        jobType: String?
    ) {
        // Uses the application context rather than a caller's context, so tracking needs no
        // Context argument.
        val context = LanvodexApplication.getContext()
        val workInfo = getJobResult(context, timelineAckJobResult.jobId)
        // The callback runs on the main looper once the WorkInfo future completes; initiator and
        // jobType must be non-null by then, because both branches unwrap them with !!.
        Futures.addCallback(workInfo,
            object: FutureCallback<WorkInfo> {
                override fun onSuccess(result: WorkInfo?) {
                    UnitTestableUtils.trackJobStatus(initiator!!, jobType!!, "onSuccess:" + result)
                }

                override fun onFailure(t: Throwable) {
                    UnitTestableUtils.trackJobStatus(initiator!!, jobType!!, "onFailure:" + t.message)
                }
            }, HandlerExecutor(Looper.getMainLooper())
        )
    }

    override fun acknowledgeTimelineCompleteReceived(
        context: Context,
        highWaterMark: Long,
        uri: String
    ): TimelineAckJobResult {
        // Rejects an empty uri up front; the worker would otherwise fail the job only later, in
        // doWork.
        if(uri.isEmpty()){
            throw IllegalArgumentException("Empty uri")
        }

        // These keys are the ones TimelineAckWorker.doWork reads back; the tag entry is written
        // here but not read by the worker.
        val data = Data.Builder()
            .putString(TimelineAckWorker.BUNDLE_KEY_TAG, TimelineAckWorker.TAG)
            .putLong(TimelineAckWorker.BUNDLE_KEY_CURRENT_HIGH_WATER_MARK, highWaterMark)
            .putString(TimelineAckWorker.BUNDLE_URI, uri)
            .build()

        return scheduleOneTimeJob(context, data)
    }

    private fun scheduleOneTimeJob(context: Context, data: Data) : TimelineAckJobResult{
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val oneTimeWorkRequest = OneTimeWorkRequest.Builder(TimelineAckWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60000, TimeUnit.MILLISECONDS)
            .build()


        // REPLACE cancels any pending or running acknowledgement under the same name, so only the
        // most recent high water mark is kept.
        val operation = WorkManager.getInstance(context)
            .enqueueUniqueWork(oneTimeJobRequestTag , ExistingWorkPolicy.REPLACE, oneTimeWorkRequest)

        // The id belongs to this exact request, so getJobResult looks up this job and not one that
        // later replaced it.
        return TimelineAckJobResult(
            operation,
            oneTimeWorkRequest.id
        )
    }

}
