/*
 * Test-variant scheduler that runs the same ImageCacheCleanerJob on much shorter schedules and
 * adds a one-off forced clean. The periodic job and the one-time job use separate unique names, so
 * a forced run neither replaces the periodic one nor is replaced by it.
 */
package com.norvibex.lanvodex.ImageControl

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ImageCacheCleanerTestImpl @Inject constructor() : ImageCacheCleanerInterface {
    private val periodicJobRequestTag = "periodicImageCacheCleanupTest"
    private val oneTimeJobRequestTag = "oneTimeImageCacheCleanupTest"
    override fun submitWeeklyCacheCleanupJob(context: Context): ImageCacheCleanerJobResult {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()


        val imageCacheCleanerJobRequest: PeriodicWorkRequest = if(BuildConfigUtil.isSOrGreater()) {


            // On S and later the period is one day. Below S it is fifteen minutes, which is
            // WorkManager's minimum periodic interval.
            PeriodicWorkRequestBuilder<ImageCacheCleanerJob>(1, TimeUnit.DAYS)
                .setInputData(Data.Builder().build())
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    1 * 60 * 1000, TimeUnit.MILLISECONDS
                )
                .setConstraints(constraints)
                .build()
        } else {
            PeriodicWorkRequestBuilder<ImageCacheCleanerJob>(15, TimeUnit.MINUTES)
                .setInputData(Data.Builder().build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1 * 60 * 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
        }
        // REPLACE cancels any job already under this name and enqueues this one, so each call
        // restarts the period from now.
        val operation = WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            periodicJobRequestTag,
            ExistingPeriodicWorkPolicy.REPLACE,
            imageCacheCleanerJobRequest

        )

        return ImageCacheCleanerJobResult(operation, imageCacheCleanerJobRequest.id)
    }

    override fun forceCleanCache(context: Context): ImageCacheCleanerJobResult {
        // An empty Constraints builder places no conditions on the forced run, so it is eligible
        // to start as soon as WorkManager schedules it.
        val constraints = Constraints.Builder()
            .build()


        val imageCacheCleanerJobRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<ImageCacheCleanerJob>()
                .setInputData(Data.Builder().build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1 * 60 * 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()

        // REPLACE cancels a forced clean that is still pending or running and starts this request
        // in its place.
        val operation = WorkManager.getInstance(context).enqueueUniqueWork(
            oneTimeJobRequestTag,
            ExistingWorkPolicy.REPLACE,
            imageCacheCleanerJobRequest

        )

        return ImageCacheCleanerJobResult(operation, imageCacheCleanerJobRequest.id)
    }

    override fun removePeriodicCacheCleanupJob(context: Context): ImageCacheCleanerJobResult {
        TODO("Not yet implemented")
    }


}
