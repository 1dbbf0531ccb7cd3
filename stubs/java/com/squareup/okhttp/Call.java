// Stand-in for the OkHttp 2 fork's Call (not served): only the members this app calls. The request runs as an okhttp3 call.
// Request trailers are sent on HTTP/2 streams (okhttp3's Http2Stream.enqueueTrailers); okhttp3 cannot send them over HTTP/1.1.
package com.squareup.okhttp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.internal.http2.Http2ExchangeCodec;
import okhttp3.internal.http2.Http2Stream;

public final class Call {
    private static final Logger LOG = Logger.getLogger(Call.class.getName());

    private final OkHttpClient client;
    private final Request request;
    private final okhttp3.Call okCall;
    /** okhttp3's exchange codec of the attempt in progress (set by the client's innermost network interceptor). */
    private volatile Object codec;
    private volatile Headers pendingTrailers;
    private volatile okhttp3.Response okResponse;

    Call(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
        this.okCall = client.okHttpClientFor(request).newCall(request.toOkHttp3(this));
    }

    Request request() {
        return request;
    }

    OkHttpClient client() {
        return client;
    }

    public Response execute() throws IOException {
        okhttp3.Response response = okCall.execute();
        okResponse = response;
        return new Response(request, response);
    }

    public void cancel() {
        okCall.cancel();
    }

    /** Trailers to send after the request body; call while (or before) the body is written. */
    public void setRequestTrailers(Headers trailers) {
        request.setTrailers(trailers);
        pendingTrailers = trailers;
        sendPendingTrailers();
    }

    /** The trailers that followed the response body, or null if there were none or the body is not read to its end yet. */
    public Headers getResponseHeaders() {
        okhttp3.Response response = okResponse;
        if (response == null) return null;
        try {
            okhttp3.Headers trailers = response.trailers();
            return trailers.size() == 0 ? null : new Headers(trailers);
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }

    void onExchange(Object exchangeCodec) {
        this.codec = exchangeCodec;
    }

    /** Queues pending trailers on the HTTP/2 stream, which sends them when the body's sink closes. */
    void sendPendingTrailers() {
        Headers trailers = pendingTrailers;
        Object c = codec;
        if (trailers == null || trailers.size() == 0 || c == null) return;
        if (!(c instanceof Http2ExchangeCodec)) {
            LOG.warning("Request trailers " + trailers.names() + " not sent: HTTP/1.1 connection for " + request.urlString());
            pendingTrailers = null;
            return;
        }
        try {
            Field f = Http2ExchangeCodec.class.getDeclaredField("stream");
            f.setAccessible(true);
            Http2Stream stream = (Http2Stream) f.get(c);
            if (stream == null) return; // headers not written yet; sent after the body is written
            stream.enqueueTrailers(trailers.delegate);
            pendingTrailers = null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.log(Level.WARNING, "Request trailers not sent for " + request.urlString(), e);
            pendingTrailers = null;
        }
    }
}
