/*
 * Pairs WorkManager's enqueue Operation with the request id used for lookups.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

import androidx.work.Operation
import java.util.UUID

data class TimelineAckJobResult(val operation: Operation, val jobId : UUID)
