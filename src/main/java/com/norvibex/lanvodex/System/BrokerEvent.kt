package com.norvibex.lanvodex.System

/**
 * Event descriptor identified by [key], with an optional [filter] and an optional
 * [onEvent] handler; [deliverQueued] selects delivery of queued events.
 */
data class BrokerEvent(
    val key: String,
    val deliverQueued: Boolean = false,
    val filter: String? = null,
    val onEvent: ((Any) -> Boolean)? = null
)
