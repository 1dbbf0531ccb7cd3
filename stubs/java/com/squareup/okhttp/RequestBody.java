// Stand-in for the OkHttp 2 fork's RequestBody (not served): only the members this app calls. Bodies are written by okhttp3; a
// length of -1 is sent chunked (HTTP/1.1) or as open-ended DATA frames (HTTP/2), so a body written while it is recorded streams.
package com.squareup.okhttp;

import java.io.IOException;

import okio.BufferedSink;

public abstract class RequestBody {
    public abstract MediaType contentType();

    /** The number of bytes writeTo will write, or -1 if not known in advance. */
    public long contentLength() throws IOException {
        return -1;
    }

    public abstract void writeTo(BufferedSink sink) throws IOException;

    /** Bodies made by create() can be written again (retries, redirects); subclasses stream once. */
    boolean isReplayable() {
        return false;
    }

    public static RequestBody create(final MediaType contentType, final byte[] content) {
        if (content == null) throw new NullPointerException("content == null");
        return new RequestBody() {
            @Override public MediaType contentType() {
                return contentType;
            }

            @Override public long contentLength() {
                return content.length;
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                sink.write(content);
            }

            @Override boolean isReplayable() {
                return true;
            }
        };
    }

    /** The okhttp3 body that writes this one for the given call, then queues the call's request trailers. */
    okhttp3.RequestBody toOkHttp3(final Call call) {
        final RequestBody body = this;
        return new okhttp3.RequestBody() {
            @Override public okhttp3.MediaType contentType() {
                MediaType type = body.contentType();
                return type == null ? null : type.delegate;
            }

            @Override public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override public boolean isOneShot() {
                return !body.isReplayable();
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                body.writeTo(sink);
                if (call != null) call.sendPendingTrailers();
            }
        };
    }
}
