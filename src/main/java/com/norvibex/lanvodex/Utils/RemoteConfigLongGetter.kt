/*
 * Lets a FirebaseRemoteConfig be called like a function to read a Long value by key.
 */
package com.norvibex.lanvodex.Utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigLongGetter {
    operator fun FirebaseRemoteConfig.invoke(propertyName: String): Long {
        return getLong(propertyName)
    }
}
