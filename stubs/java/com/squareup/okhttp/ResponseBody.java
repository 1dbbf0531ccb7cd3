// Stand-in for the OkHttp 2 fork's ResponseBody (not served): only the members this app calls. source() and byteStream()
// read the network stream as it arrives.
package com.squareup.okhttp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    public abstract MediaType contentType();

    /** The body's length in bytes, or -1 if unknown. */
    public abstract long contentLength();

    public abstract BufferedSource source();

    public final InputStream byteStream() {
        return source().inputStream();
    }

    public final byte[] bytes() throws IOException {
        BufferedSource source = source();
        try {
            return source.readByteArray();
        } finally {
            close();
        }
    }

    /** The whole body decoded with the charset of its content type, UTF-8 by default. */
    public final String string() throws IOException {
        MediaType type = contentType();
        Charset charset = type == null ? StandardCharsets.UTF_8 : type.delegate.charset(StandardCharsets.UTF_8);
        return new String(bytes(), charset);
    }

    @Override public void close() throws IOException {
        source().close();
    }

    public static ResponseBody create(final MediaType contentType, final long contentLength, final BufferedSource content) {
        if (content == null) throw new NullPointerException("source == null");
        return new ResponseBody() {
            @Override public MediaType contentType() {
                return contentType;
            }

            @Override public long contentLength() {
                return contentLength;
            }

            @Override public BufferedSource source() {
                return content;
            }
        };
    }

    static ResponseBody of(okhttp3.ResponseBody body) {
        return create(MediaType.of(body.contentType()), body.contentLength(), body.source());
    }

    okhttp3.ResponseBody toOkHttp3() {
        MediaType type = contentType();
        return okhttp3.ResponseBody.create(source(), type == null ? null : type.delegate, contentLength());
    }
}
