/*
 * Production scheduler that registers one weekly unique periodic cleanup job with no network
 * requirement, and can cancel that job by the same unique name. Scheduling and cancelling both use
 * periodicJobRequestTag, so the name must stay identical in both places.
 */
package com.norvibex.lanvodex.ImageControl

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ImageCacheCleanerProdImpl @Inject constructor() : ImageCacheCleanerInterface {
    private val periodicJobRequestTag = "periodicImageCacheCleanup"
    override fun submitWeeklyCacheCleanupJob(context: Context): ImageCacheCleanerJobResult {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()

        val imageCacheCleanerJobRequest: PeriodicWorkRequest = if(BuildConfigUtil.isSOrGreater()) {
            PeriodicWorkRequestBuilder<ImageCacheCleanerJob>(7, TimeUnit.DAYS)
                .setInputData(Data.Builder().build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5* 60 * 1000, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
        } else {
            PeriodicWorkRequestBuilder<ImageCacheCleanerJob>(7, TimeUnit.DAYS)
                .setInputData(Data.Builder().build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5 * 60 * 1000, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
        }
        // With KEEP, a job already scheduled under this name keeps its timing, so calling this on
        // every start does not reset the weekly period. In that case the new request is not
        // enqueued, and the id returned below belongs to that request.
        val operation = WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            periodicJobRequestTag,
            ExistingPeriodicWorkPolicy.KEEP,
            imageCacheCleanerJobRequest

        )

        return ImageCacheCleanerJobResult(operation, imageCacheCleanerJobRequest.id)
    }

    override fun forceCleanCache(context: Context): ImageCacheCleanerJobResult {
        TODO("Not yet implemented")
    }

    override fun removePeriodicCacheCleanupJob(context: Context): ImageCacheCleanerJobResult {
        val operation = WorkManager.getInstance(context).cancelUniqueWork(periodicJobRequestTag)

        // This id is freshly generated and names no work request, so cancellation is tracked
        // through the operation.
        return ImageCacheCleanerJobResult(operation, UUID.randomUUID())
    }


}
