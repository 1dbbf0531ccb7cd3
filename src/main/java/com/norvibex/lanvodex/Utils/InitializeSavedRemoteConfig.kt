/*
 * Starts two concurrent children in managerScope: one loads the saved config, stores it and emits
 * it on _evictAllConnections; the other collects feature updates.
 */
package com.norvibex.lanvodex.Utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

fun FirebaseRemoteConfigManager.initializeFirebaseRemoteConfig(config: FirebaseRemoteConfig) {
    managerScope.launch {
        launch {
            val remoteConfig = readSavedRemoteConfig()
            // Assigning and emitting under configMutex keeps each stored value paired with its
            // emission.
            configMutex.withLock {
                savedRemoteConfig = remoteConfig
                _evictAllConnections.emit(remoteConfig)
            }
        }
        launch {
            config.listenToFeatureUpdates()
        }
    }
}
