package com.norvibex.lanvodex.phoneauth

/**
 * HTTP response carrier.
 */
internal data class Wire(
    val status: Int,
    val body: String,
    val retryAfter: String?,
)
