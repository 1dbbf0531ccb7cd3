package com.norvibex.lanvodex.Network.http2

import com.norvibex.lanvodex.Utils.Utils
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Probe used to exercise `/2/join_lanvodex` over the shared HTTP/2 client directly.
 *
 * All calls are `suspend` and run on [Dispatchers.IO]. Callers are responsible for
 * marshalling results back to the UI thread. Returns a [ProbeResult] so UI code can
 * render differently for network errors vs HTTP errors vs successful connections.
 */
object Http2Probe {

    private const val TAG = "Http2Probe"

    /**
     * Single shared OkHttp client for all probe calls, built lazily from
     * [Http2NetClient.newClientBuilder] with a 30s call timeout.
     */
    private val client: OkHttpClient by lazy {
        // callTimeout bounds the whole call, including DNS, connect, write and response read. The
        // 30 s connect and write limits from the base builder still apply inside it.
        Http2NetClient.newClientBuilder()
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** JSON media type shared across probe calls. */
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * POST to `/2/join_lanvodex` and return the outcome.
     *
     * @param host target host. The caller provides this string.
     * @param sessionKey optional Rv_session_key. When null or empty, it is omitted
     * from the URL.
     * @param postBody JSON body to send. Defaults to `"{}"`.
     */
    suspend fun probeJoinLanvodex(
        host: String,
        sessionKey: String? = null,
        postBody: String = "{}"
    ): ProbeResult = withContext(Dispatchers.IO) {
        // Timing starts before the URL is built. It stops once headers arrive, before the body is
        // read, so durationMs excludes the body download.
        val startNs = System.nanoTime()
        return@withContext try {
            val urlBuilder = StringBuilder()
                .append("https://").append(host).append("/2/join_lanvodex")
            // An empty key is treated the same as null and adds no query string.
            if (!sessionKey.isNullOrEmpty()) {
                // Session key goes in the query string.
                urlBuilder.append("?Rv_session_key=").append(sessionKey)
            }

            val request = Request.Builder()
                .url(urlBuilder.toString())
                .post(postBody.toRequestBody(JSON))
                .build()

            // use closes the response on every path, including when reading the body throws.
            client.newCall(request).execute().use { resp ->
                val durationMs = (System.nanoTime() - startNs) / 1_000_000
                val protocol = resp.protocol.toString()
                // handshake is null for a non-TLS connection, so both fields fall back to "none".
                val tls = resp.handshake?.tlsVersion?.javaName ?: "none"
                val cipher = resp.handshake?.cipherSuite?.javaName ?: "none"
                // The whole body is read into memory, then cut to 500 characters. A missing body
                // gives an empty preview.
                val bodyPreview = resp.body?.string().orEmpty().take(500)

                if (resp.isSuccessful) {
                    ProbeResult.Success(
                        statusCode = resp.code,
                        protocol = protocol,
                        tlsVersion = tls,
                        cipherSuite = cipher,
                        durationMs = durationMs,
                        bodyPreview = bodyPreview
                    )
                } else {
                    // HttpError carries no cipher suite or duration, only status, protocol, TLS
                    // and preview.
                    ProbeResult.HttpError(
                        statusCode = resp.code,
                        protocol = protocol,
                        tlsVersion = tls,
                        bodyPreview = bodyPreview
                    )
                }
            }
        } catch (e: IOException) {
            ProbeResult.NetworkError(e)
        } catch (e: IllegalArgumentException) {
            // Malformed URL — surface as NetworkError for UI rendering.
            ProbeResult.NetworkError(e)
        }
    }

    /**
     * Perform a real `/2/join_lanvodex` login over the HTTP/2 client and, if
     * the server returns 2xx with a parseable `Rv_session_key` in the
     * response body, surface the first few characters of the key as
     * success evidence.
     *
     * Password is SHA-512 hashed via [Utils.getDigest] before it goes
     * on the wire.
     *
     * The returned [ProbeResult]:
     *   - [ProbeResult.Success] on any 2xx; `bodyPreview` holds the key snippet,
     *     or a body excerpt when no Rv_session_key was found.
     *   - [ProbeResult.HttpError] on non-2xx (bad creds, 401, etc.).
     *   - [ProbeResult.NetworkError] on timeout / TLS / connection failure.
     */
    suspend fun loginJoinLanvodex(
        host: String,
        email: String,
        plaintextPassword: String
    ): ProbeResult = withContext(Dispatchers.IO) {
        val startNs = System.nanoTime()
        return@withContext try {
            val body = JSONObject().apply {
                // These fields form the join_lanvodex login body. user_identifier and the hashed
                // response carry the credentials.
                put("client_version", "5.3.12.23230")
                put("system_name", "Android")
                put("client_name", "lanvodex")
                put("system_version", android.os.Build.VERSION.RELEASE)
                put("manufacturer", android.os.Build.MANUFACTURER)
                put("model", android.os.Build.MODEL)
                put("auth_version", "3")
                put("credential_flavor", "lanvodex")
                put("user_identifier", email)
                put("response", Utils.getDigest(plaintextPassword, "SHA512"))
            }.toString()

            val request = Request.Builder()
                .url("https://$host/2/join_lanvodex")
                .post(body.toRequestBody(JSON))
                .build()

            client.newCall(request).execute().use { resp ->
                val durationMs = (System.nanoTime() - startNs) / 1_000_000
                val protocol = resp.protocol.toString()
                val tls = resp.handshake?.tlsVersion?.javaName ?: "none"
                val cipher = resp.handshake?.cipherSuite?.javaName ?: "none"
                val responseBody = resp.body?.string().orEmpty()

                if (!resp.isSuccessful) {
                    // return@use leaves only the use block. Its value becomes the result of
                    // withContext, and the response is still closed.
                    return@use ProbeResult.HttpError(
                        statusCode = resp.code,
                        protocol = protocol,
                        tlsVersion = tls,
                        bodyPreview = responseBody.take(500)
                    )
                }

                // Report whether the 2xx body carried an Rv_session_key.
                val sessionKey = runCatching {
                    // optString gives "" when the key is absent, and runCatching maps a non-JSON
                    // body to "". Both take the no-key branch below.
                    JSONObject(responseBody).optString("Rv_session_key")
                }.getOrDefault("")

                val evidence = if (sessionKey.isNotEmpty()) {
                    // Only six characters of the key are exposed. A 40-character key yields
                    // "len=40, prefix=" followed by its first six characters.
                    val prefix = sessionKey.take(6)
                    "Rv_session_key received (len=${sessionKey.length}, prefix=$prefix…)"
                } else {
                    "2xx but no Rv_session_key: ${responseBody.take(300)}"
                }

                ProbeResult.Success(
                    statusCode = resp.code,
                    protocol = protocol,
                    tlsVersion = tls,
                    cipherSuite = cipher,
                    durationMs = durationMs,
                    bodyPreview = evidence
                )
            }
        } catch (e: IOException) {
            ProbeResult.NetworkError(e)
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws IllegalArgumentException when host makes the URL
            // unparseable. It is reported as a network error.
            ProbeResult.NetworkError(e)
        }
    }
}
