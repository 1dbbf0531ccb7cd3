package com.norvibex.lanvodex.Network.http2

/**
 * Open/close bookkeeping for the h2 updates stream.
 *
 * `streamOpen` is process-global; every teardown path clears it.
 */
object Http2UpdatesChannel {

    /** Read timeout for the updates stream, in milliseconds. */
    const val READ_TIMEOUT_MS = 110_000

    /** Subscription mode. */
    const val MODE_CONTINUOUS = "continuous"

    /**
     * sinceId is clamped only when shouldOpen is true. Otherwise it is fromMessageId unchanged.
     */
    data class OpenDecision(@JvmField val shouldOpen: Boolean, @JvmField val sinceId: Int, @JvmField val reason: String)

    /**
     * Global on/off flag; every teardown path clears it via [markClosed].
     */
    @Volatile
    private var streamOpen = false

    @JvmStatic
    fun isOpen(): Boolean = streamOpen

    @JvmStatic
    fun markOpen() {
        streamOpen = true
    }

    @JvmStatic
    fun markClosed() {
        streamOpen = false
    }

    /**
     * Open the updates stream only on an h2 session and when not already open. A non-positive
     * `fromMessageId` is sent as 0.
     */
    @JvmStatic
    fun decideOpen(isHttp2Session: Boolean, isStreamOpen: Boolean, fromMessageId: Int): OpenDecision = when {
        // Checked first, so a non-h2 session reports this reason even when the stream is marked
        // open.
        !isHttp2Session -> OpenDecision(false, fromMessageId, "not an h2 session")
        isStreamOpen -> OpenDecision(false, fromMessageId, "updates stream already open")
        else -> OpenDecision(true, if (fromMessageId <= 0) 0 else fromMessageId, "open")
    }

    /** Clears the open flag. */
    @JvmStatic
    fun reset() {
        streamOpen = false
    }
}
