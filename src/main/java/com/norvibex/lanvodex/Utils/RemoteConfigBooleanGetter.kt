/*
 * Lets a FirebaseRemoteConfig be called like a function, config("key"), to read a boolean value.
 */
package com.norvibex.lanvodex.Utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigBooleanGetter {
    operator fun FirebaseRemoteConfig.invoke(propertyName: String): Boolean {
        return getBoolean(propertyName)
    }
}
