/*
 * Registers a single RemoteConfigUpdateListener with Firebase and keeps both the listener and its
 * registration handle in FirebaseRemoteConfigManager.
 */
package com.norvibex.lanvodex.Utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.sync.withLock

internal suspend fun setupConfigUpdateListener(firebaseRemoteConfig: FirebaseRemoteConfig) {
   // The mutex plus the null check turn repeat or concurrent calls into no-ops after the first,
   // and a later call with a different FirebaseRemoteConfig instance is ignored too.
   FirebaseRemoteConfigManager.listenerMutex.withLock {
        if (FirebaseRemoteConfigManager.configUpdateListener == null) {
            FirebaseRemoteConfigManager.configUpdateListener = RemoteConfigUpdateListener(firebaseRemoteConfig)
            FirebaseRemoteConfigManager.configUpdateListenerRegistration =
                firebaseRemoteConfig.addOnConfigUpdateListener(FirebaseRemoteConfigManager.configUpdateListener!!)
        }
    }
}
