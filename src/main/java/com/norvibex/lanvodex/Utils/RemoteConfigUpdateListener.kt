/*
 * Reacts to real-time Remote Config updates. When the connection parameters key is among the
 * changed keys, it activates the fetched values and asks FirebaseRemoteConfigManager to
 * reconfigure, and other updates are only logged. Errors from the update stream are logged and
 * otherwise ignored.
 */
package com.norvibex.lanvodex.Utils

import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import kotlinx.coroutines.launch

class RemoteConfigUpdateListener(private val firebaseRemoteConfig: FirebaseRemoteConfig) :
    ConfigUpdateListener {
    override fun onUpdate(configUpdate: ConfigUpdate) {
        // Work moves into the manager's coroutine scope, so the Firebase callback returns at once.
        FirebaseRemoteConfigManager.managerScope.launch {
            FirebaseRemoteConfigManager.logger.info("Firebase Remote Config updated for ConnectionPool. Keys: ${configUpdate.updatedKeys}")
            // For example, updatedKeys of {"control_connection_parameters", "x"} leads to
            // activation, while {"x"} alone is skipped and this listener leaves the fetched values
            // inactive.
            if (configUpdate.updatedKeys.contains("control_connection_parameters")) {
                FirebaseRemoteConfigManager.logger.info("Connection pool parameters updated, activating new config")
                firebaseRemoteConfig.activate().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        FirebaseRemoteConfigManager.logger.info("Firebase Remote Config activated successfully for ConnectionPool");
                        // reconfigure runs only after activation succeeds, so it is reached only
                        // once the new values are active.
                        FirebaseRemoteConfigManager.reconfigure()
                    } else {
                        FirebaseRemoteConfigManager.logger.error("Failed to activate Firebase Remote Config for ConnectionPool")
                    }
                }
            } else {
                FirebaseRemoteConfigManager.logger.info("Connection pool parameters not in updated keys, skipping reconfiguration")
            }
        }
    }

    override fun onError(error: FirebaseRemoteConfigException) {
        FirebaseRemoteConfigManager.logger.error("Firebase Remote Config error for ConnectionPool: ${error.message}");
    }
}
