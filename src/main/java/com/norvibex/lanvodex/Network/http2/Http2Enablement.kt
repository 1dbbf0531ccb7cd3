package com.norvibex.lanvodex.Network.http2

/**
 * Pure-function decision: should outgoing HTTP calls go over HTTP/2?
 *
 * - no override                 → the transport flag decides
 * - override, force-SPDY off    → HTTP/2
 * - override, force-SPDY on     → HTTP/1.1
 */
object Http2Enablement {
    fun isEnabled(
        transportEnabled: Boolean,
        hasOverride: Boolean,
        forceSpdy: Boolean
    ): Boolean {
        // An override wins outright. The transport flag is ignored whenever hasOverride is true.
        if (hasOverride) return !forceSpdy
        return transportEnabled
    }
}
