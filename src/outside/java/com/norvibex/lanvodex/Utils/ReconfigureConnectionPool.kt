/*
 * Builds a RemoteConfigV1 from the given values, stores it as the manager's saved config and emits
 * it on the manager's eviction stream, so subscribers receive the complete new configuration.
 * Saving and emitting happen together under configMutex.
 */
package com.norvibex.lanvodex.Utils

import kotlinx.coroutines.sync.withLock

/**
 * Every parameter maps one-to-one onto the RemoteConfigV1 field of the same name, and evict is
 * carried inside the config rather than acted on here.
 */
suspend internal fun reconfigureConnectionPool(
    evict: Boolean,
    defaultMaxIdleConnections: Int,
    minJoinLanvodexRetryBackOffInSeconds: Long,
    maxJoinLanvodexRetryBackOffInSeconds: Long,
    defaultShouldIgnoreJoinLanvodexBackoffs: Boolean,
    maxPostMessageRetryBackOffInSeconds: Long,
    joinLanvodexWebsocketWatchdogTimeoutInSeconds: Long,
    defaultShouldIgnorePostMessageBackoffs: Boolean,
    minPostMessageRetryBackOffInSeconds: Long,
    enableActiveThreadFetchOnSpine: Boolean,
    parameterConnectionKeepaliveEnabled: Boolean,
    parameterConnectionKeepaliveUserList: String?,
    parameterConnectionKeepaliveIntervalCellularSeconds: Long,
    parameterConnectionKeepaliveIntervalWifiSeconds: Long,
    parameterConnectionKeepaliveMaxPings: Int,
    enableStaleJoinRescue: Boolean,
    parameterAgeGateMode: String,
    parameterAgeGateUserList: String?,
) {
    // The new config is built before the lock is taken; defaultPostMessageUseOkHttp keeps its default.
    val remoteConfig = FirebaseRemoteConfigManager.RemoteConfigV1(
        evict = evict,
        defaultMaxIdleConnections = defaultMaxIdleConnections,
        minJoinLanvodexRetryBackOffInSeconds = minJoinLanvodexRetryBackOffInSeconds,
        maxJoinLanvodexRetryBackOffInSeconds = maxJoinLanvodexRetryBackOffInSeconds,
        defaultShouldIgnoreJoinLanvodexBackoffs = defaultShouldIgnoreJoinLanvodexBackoffs,
        maxPostMessageRetryBackOffInSeconds = maxPostMessageRetryBackOffInSeconds,
        joinLanvodexWebsocketWatchdogTimeoutInSeconds = joinLanvodexWebsocketWatchdogTimeoutInSeconds,
        defaultShouldIgnorePostMessageBackoffs = defaultShouldIgnorePostMessageBackoffs,
        minPostMessageRetryBackOffInSeconds = minPostMessageRetryBackOffInSeconds,
        enableActiveThreadFetchOnSpine = enableActiveThreadFetchOnSpine,

        parameterConnectionKeepaliveEnabled = parameterConnectionKeepaliveEnabled,
        parameterConnectionKeepaliveUserList = parameterConnectionKeepaliveUserList!!,
        parameterConnectionKeepaliveIntervalCellularSeconds = parameterConnectionKeepaliveIntervalCellularSeconds,
        parameterConnectionKeepaliveIntervalWifiSeconds = parameterConnectionKeepaliveIntervalWifiSeconds,
        parameterConnectionKeepaliveMaxPings = parameterConnectionKeepaliveMaxPings,
        enableStaleJoinRescue = enableStaleJoinRescue,
        parameterAgeGateMode = parameterAgeGateMode,
        parameterAgeGateUserList = parameterAgeGateUserList!!,
    )

   // configMutex is a kotlinx Mutex, which is not reentrant, so calling this while already holding
   // it would suspend forever. The function's result is the Unit returned by the locked block.
   return FirebaseRemoteConfigManager.configMutex.withLock {
        FirebaseRemoteConfigManager.savedRemoteConfig = remoteConfig

        // Emitting inside the lock keeps the saved config and the emitted sequence in step, so two
        // racing calls cannot leave savedRemoteConfig holding one config while the other is
        // emitted last.
        FirebaseRemoteConfigManager._evictAllConnections.emit(remoteConfig)
    }
}
