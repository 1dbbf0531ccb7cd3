/*
 * Runs synchronous HTTP requests through one lazily built shared OkHttp client, deriving a
 * per-call copy with the caller's read timeout and a ping interval. newCall normalizes the URL,
 * posts the body when one is given and adds the headers. Http2Call.execute wraps the still-open
 * response in Http2Result, which the caller must close once the source is read.
 */
package com.norvibex.lanvodex.Network.http2

import com.norvibex.lanvodex.Network.http2.Http2RequestBodies.Http2Body
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource

/**
 * Synchronous OkHttp HTTP/2 transport.
 */
object Http2Transport {

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Kept as a Lazy so evictConnections can test isInitialized without creating the client.
     */
    private val baseClientLazy: Lazy<OkHttpClient> = lazy {
        Http2NetClient.newClientBuilder().build()
    }

    private val baseClient: OkHttpClient
        get() = baseClientLazy.value

    /** Evicts pooled h2 connections of the shared client, if it has been created. */
    @JvmStatic
    fun evictConnections() {
        if (!baseClientLazy.isInitialized()) return
        baseClient.connectionPool.evictAll()
    }

    @JvmStatic
    fun execute(url: String, jsonBody: String?, readTimeoutMs: Long): Http2Result =
        execute(url, jsonBody?.let { Http2Body(it.toRequestBody(JSON)) }, null, readTimeoutMs)

    @JvmStatic
    fun execute(url: String, body: Http2Body?, headers: Map<String, String>?, readTimeoutMs: Long): Http2Result =
        newCall(url, body, headers, readTimeoutMs).execute()

    @JvmStatic
    fun newCall(url: String, body: Http2Body?, headers: Map<String, String>?, readTimeoutMs: Long): Http2Call {
        // newBuilder shares the base client's connection pool, so per-call settings do not open
        // separate pools.
        val client = baseClient.newBuilder()
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .pingInterval(Http2NetClient.pingIntervalMs(), TimeUnit.MILLISECONDS) // periodic h2 PING detects a dead connection
            .build()
        val request = Request.Builder().url(Http2Urls.normalize(url)).apply {
            // With no body the builder keeps its default GET.
            if (body != null) post(body.body)
            headers?.forEach { (k, v) -> addHeader(k, v) }
        }.build()
        return Http2Call(client.newCall(request))
    }

    class Http2Call(private val call: Call) {
        fun cancel() = call.cancel()

        fun execute(): Http2Result {
            val response = call.execute()
            val body = response.body
            if (body != null) {
                val source = body.source()
                if (source != null) {
                    // The response is left open because the caller reads source after this
                    // returns; Http2Result.close releases it.
                    return Http2Result(response.code, response.message, source, response.header("Retry-After"), response)
                }
            }
            // Closed before throwing, since no Http2Result exists to close it.
            response.close()
            throw IOException("HTTP/2 response had no body for ${call.request().url}")
        }
    }

    class Http2Result(@JvmField val code: Int, @JvmField val message: String, @JvmField val source: BufferedSource, @JvmField val retryAfter: String?, private val response: Response) : Closeable {
        override fun close() {response.close()}
    }
}
