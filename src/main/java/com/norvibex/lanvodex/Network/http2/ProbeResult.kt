package com.norvibex.lanvodex.Network.http2

/**
 * Outcome of a single probe attempt.
 *
 * - [Success]: the server answered and the probe succeeded.
 * - [HttpError]: the server answered with an error code.
 * - [NetworkError]: the call failed before a response arrived. `cause` is the
 *   underlying throwable.
 */
sealed class ProbeResult {
    data class Success(
        val statusCode: Int,
        val protocol: String,
        val tlsVersion: String,
        val cipherSuite: String,
        val durationMs: Long,
        val bodyPreview: String,
    ) : ProbeResult()

    /**
     * Unlike Success, this has no cipher suite or elapsed time, so code reporting those fields can
     * only read them from Success.
     */
    data class HttpError(
        val statusCode: Int,
        val protocol: String,
        val tlsVersion: String,
        val bodyPreview: String,
    ) : ProbeResult()

    data class NetworkError(val cause: Throwable) : ProbeResult()
}
