/*
 * Contract for queueing a timeline-complete acknowledgement as a background job, then reading or
 * logging that job's WorkManager state by its id.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

import android.content.Context
import androidx.work.WorkInfo
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID

interface TimelineAckInterface {
    fun getJobResult(context: Context, jobId: UUID): ListenableFuture<WorkInfo>
    fun trackJobStatus(timelineAckJobResult: TimelineAckJobResult, initiator:String?, jobType:String?)
    fun acknowledgeTimelineCompleteReceived(context: Context, highWaterMark: Long, uri: String): TimelineAckJobResult

    companion object{
        /**
         * Value passed as the initiator string when a caller logs job status through
         * trackJobStatus.
         */
        const val initiatorKey = "timeline_complete"
    }
}
