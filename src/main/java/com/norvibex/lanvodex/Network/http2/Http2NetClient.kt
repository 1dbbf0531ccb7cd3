package com.norvibex.lanvodex.Network.http2

import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Shared HTTP/2 configuration for OkHttpClient instances: protocol list,
 * timeouts and gating logic.
 *
 * The protocol list offers [HTTP_2, HTTP_1_1] and lets ALPN decide, so servers
 * that don't negotiate h2 fall back to HTTP/1.1.
 */
object Http2NetClient {
    /** Base builder. Caller chains additional interceptors/timeouts as needed. */
    fun newClientBuilder(): OkHttpClient.Builder {
        // HTTP_1_1 must stay in the list: OkHttp rejects a list that has HTTP_2 without it. No
        // read timeout is set here, so OkHttp's default applies.
        return OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
    }

    /**
     * Whether HTTP/2 is used, driven by the Remote Config transport flag.
     */
    @JvmStatic
    fun isEnabled(): Boolean {
        // hasOverride is false here, so forceSpdy never matters. The Remote Config transport flag
        // alone decides.
        return Http2Enablement.isEnabled(
            transportEnabled = FirebaseRemoteConfigManager.isHttp2TransportEnabled(),
            hasOverride = false,
            forceSpdy = isForceSpdyOn()
        )
    }

    /**
     * @param value Mutation is accepted but ignored.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun setForceSpdyOn(value: Boolean) {
        // intentionally empty
    }

    /**
     * Keepalive ping interval, read from Remote Config for the current network
     * type (Wi-Fi or cellular). Falls back to 55 s if the lookup fails.
     */
    @JvmStatic
    fun pingIntervalMs(): Long {
        // runCatching also covers ConnectivityListener.getInstance(), so any failure there yields
        // the 55 s default too.
        return runCatching {
            // The argument is true when not on Wi-Fi.
            FirebaseRemoteConfigManager.getConnectionKeepaliveIntervalMs(
                !ConnectivityListener.getInstance().isOnWifiNetwork()
            )
        }.getOrDefault(55_000L)
    }

    /**
     * Returns the current debug force-SPDY setting. Always false.
     */
    @JvmStatic
    fun isForceSpdyOn(): Boolean = false
}
