package com.norvibex.lanvodex.contacts

import androidx.work.Operation
import java.util.UUID

/**
 * WorkManager [Operation] and job id of an enqueued contact job, so
 * callers can follow the job's state.
 */
data class ContactJobResult(
    val operation: Operation,
    val jobId: UUID
)
