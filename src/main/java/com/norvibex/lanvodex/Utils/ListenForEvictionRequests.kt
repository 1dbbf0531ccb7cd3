/*
 * Handles each config from evictAllConnections in managerScope by saving it and, when its evict
 * flag is set, clearing OkHttp's default connection pool.
 */
package com.norvibex.lanvodex.Utils

import com.squareup.okhttp.ConnectionPool
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

fun FirebaseRemoteConfigManager.listenForEvictionRequests() {
    managerScope.launch {
        // With collectLatest, a newer config cancels handling of the previous one at its next
        // suspension point.
        evictAllConnections.collectLatest { remoteConfig ->
            saveRemoteConfig(remoteConfig)
            if (remoteConfig.evict) {
                logger.info("Received request to evict all connections.")
                try {
                    ConnectionPool.getDefault().evictAll()
                    logger.info("Connection pool evicted all connections.")
                } catch (e: Exception) {
                    logger.error("Error evicting connection pool: ${UtilsTrace.toStackTrace(e)}")
                }
            }
        }
    }
}
