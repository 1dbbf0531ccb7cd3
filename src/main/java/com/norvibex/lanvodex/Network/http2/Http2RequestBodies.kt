package com.norvibex.lanvodex.Network.http2

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/** Request body factories for the OkHttp/h2 path (see {@link Http2Transport#newCall}). */
object Http2RequestBodies {

    interface CancelSignal { fun isCancelled(): Boolean }

    class Http2Body(@JvmField val body: RequestBody)

    @JvmStatic
    fun bytes(body: ByteArray, contentType: String): Http2Body =
        Http2Body(body.toRequestBody(contentType.toMediaType()))

    /** One-shot streaming body that checks {@code cancel} between reads and stops writing once it is set; the stream is always closed. */
    @JvmStatic
    fun streaming(
        stream: InputStream,
        contentLength: Long,
        contentType: String,
        flushEachChunk: Boolean,
        cancel: CancelSignal
    ): Http2Body = Http2Body(object : RequestBody() {
        override fun contentType(): MediaType = contentType.toMediaType()
        override fun contentLength(): Long = contentLength
        override fun writeTo(sink: BufferedSink) {
            // use closes the stream on normal end, on cancel and when a write throws.
            stream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var read = 0
                // Cancellation is checked before every read, so at most the chunk already read is
                // written after it is set. A read of -1 ends the loop.
                while (!cancel.isCancelled() && input.read(buffer).also { read = it } != -1) {
                    sink.write(buffer, 0, read)
                    if (flushEachChunk) sink.flush()
                }
            }
        }
        /**
         * The stream is consumed by the first writeTo, so OkHttp must not replay this body on a
         * retry or redirect.
         */
        override fun isOneShot(): Boolean = true
    })
}
