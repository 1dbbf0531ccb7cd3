package com.norvibex.lanvodex.Network.http2

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Pure decision for whether the timeline catch-up sync should fetch.
 *
 * Rules:
 *  - Only on an HTTP/2 session.
 *  - Server must have set `sent_timeline=true`.
 *  - On a wakeup event, skip if the updates channel is up.
 *  - Coalesce: skip if we already fetched for this (host, high-water-mark) key.
 */
object TimelineSyncPolicy {

    const val WAKEUP_EVENT = "EV_RECEIVED_WAKEUP"

    data class Decision(
        @JvmField val shouldFetch: Boolean,
        @JvmField val startTime: String,
        @JvmField val reason: String,
    )

    @JvmStatic
    fun decide(
        isH2Session: Boolean,
        sentTimeline: Boolean,
        eventName: String?,
        updatesChannelUp: Boolean,
        highWaterMark: String,
        lastFetchedKey: String?,
        currentKey: String,
    ): Decision {
        /**
         * Checks run in this order and the first match sets reason; startTime is always
         * highWaterMark, even when not fetching.
         */
        if (!isH2Session) return Decision(false, highWaterMark, "not an h2 session")
        if (!sentTimeline) return Decision(false, highWaterMark, "sent_timeline=false")
        if (eventName == WAKEUP_EVENT && updatesChannelUp) {
            return Decision(false, highWaterMark, "wakeup while updates channel is up")
        }
        /**
         * A null lastFetchedKey means no fetch is recorded, so it never blocks fetching.
         */
        if (lastFetchedKey != null && lastFetchedKey == currentKey) {
            return Decision(false, highWaterMark, "already fetched for host+hwm")
        }
        return Decision(true, highWaterMark, "fetch")
    }

    @JvmStatic
    fun key(host: String?, highWaterMark: String): String = "${host ?: ""}|$highWaterMark"
}
