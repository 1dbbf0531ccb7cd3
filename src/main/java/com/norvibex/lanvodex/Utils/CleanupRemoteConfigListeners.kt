/*
 * Removes the config update listener registration and clears both listener fields under
 * listenerMutex, then cancels managerScope, blocking the caller until done.
 */
package com.norvibex.lanvodex.Utils

import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock

fun FirebaseRemoteConfigManager.cleanup() {
    runBlocking {
        listenerMutex.withLock {
            configUpdateListenerRegistration?.remove()
            configUpdateListenerRegistration = null
            configUpdateListener = null
        }
        managerScope.cancel()
    }
}
