/*
 * Implements the interface by passing every call unchanged to a privately built
 * TimelineAckInterfaceProdImpl, so both variants schedule and track the same real WorkManager job.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

import android.content.Context
import androidx.work.WorkInfo
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import javax.inject.Inject

class TimelineAckInterfaceTestImpl @Inject constructor() : TimelineAckInterface {
    /**
     * Created directly instead of injected, so the module's choice of prodImpl is not shared with
     * this instance.
     */
    private val timelineTestImpl = TimelineAckInterfaceProdImpl()

    override fun getJobResult(context: Context, jobId: UUID): ListenableFuture<WorkInfo> {
        return timelineTestImpl.getJobResult(context, jobId)
    }

    override fun trackJobStatus(
        timelineAckJobResult: TimelineAckJobResult,
        initiator: String?,
        jobType: String?
    ) {
        return timelineTestImpl.trackJobStatus(timelineAckJobResult, initiator, jobType)
    }

    override fun acknowledgeTimelineCompleteReceived(
        context: Context,
        highWaterMark: Long,
        uri: String
    ): TimelineAckJobResult {
        return timelineTestImpl.acknowledgeTimelineCompleteReceived(context, highWaterMark, uri)
    }
}
