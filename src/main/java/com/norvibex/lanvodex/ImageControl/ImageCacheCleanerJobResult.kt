/*
 * Pairs a WorkManager operation with the id of the request it concerns.
 */
package com.norvibex.lanvodex.ImageControl

import androidx.work.Operation
import java.util.UUID

data class ImageCacheCleanerJobResult(val operation: Operation, val jobId: UUID)
