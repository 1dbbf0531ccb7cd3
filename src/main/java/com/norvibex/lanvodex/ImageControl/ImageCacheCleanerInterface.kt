/*
 * Contract for scheduling, forcing and cancelling image cache cleanup work, where each call
 * reports the WorkManager operation and a request id.
 */
package com.norvibex.lanvodex.ImageControl

import android.content.Context

interface ImageCacheCleanerInterface {
    fun submitWeeklyCacheCleanupJob(context: Context) : ImageCacheCleanerJobResult
    fun forceCleanCache(context: Context) : ImageCacheCleanerJobResult
    fun removePeriodicCacheCleanupJob(context: Context) : ImageCacheCleanerJobResult
}
