/*
 * Collects this instance's configUpdates flow into a ConfigUpdateCollector, suspending while
 * updates arrive.
 */
package com.norvibex.lanvodex.Utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.configUpdates

suspend fun FirebaseRemoteConfig.listenToFeatureUpdates() {
    configUpdates.collect(ConfigUpdateCollector(this))
}
