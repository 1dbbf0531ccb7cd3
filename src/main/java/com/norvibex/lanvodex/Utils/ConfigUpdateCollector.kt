/*
 * Collects remote config update events and applies each updated key only after the fetched values
 * are activated. Every key in the event is passed to FirebaseRemoteConfigManager.applyRemoteParam,
 * with whether it exists in the config and getters for boolean and long values. A failure on one
 * key is logged and does not stop the remaining keys.
 */
package com.norvibex.lanvodex.Utils

import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.flow.FlowCollector

class ConfigUpdateCollector(
    private val remoteConfig: FirebaseRemoteConfig
) : FlowCollector<ConfigUpdate> {

    override suspend fun emit(configUpdate: ConfigUpdate) {
        // emit returns once activation is requested; the keys are applied later, inside the task's
        // completion callback.
        val updatedKeys = configUpdate.updatedKeys
        // Apply each updated key once the fetched values are activated
        remoteConfig.activate()
            .addOnCompleteListener {
                for (key in updatedKeys) {
                    try {
                        // containsKey is checked against the values as they stand after
                        // activation.
                        FirebaseRemoteConfigManager.applyRemoteParam(
                            key,
                            remoteConfig.all.containsKey(key),
                            remoteConfig::getBoolean,
                            remoteConfig::getLong
                        )
                    } catch (e: Exception) {
                        Utils.handleException(FirebaseRemoteConfigManager.logger, e)
                        FirebaseRemoteConfigManager.logger.error("REMOTE CONFIG: Error processing feature update for key $key: ${UtilsTrace.toStackTrace(e)}")
                    }
                }
            }
    }
}
