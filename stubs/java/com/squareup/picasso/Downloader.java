// Stand-in for Picasso 2.5's Downloader (the served Picasso versions do not match the app's calls): only the members it uses.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface Downloader {
    Response load(Uri uri, int networkPolicy) throws IOException;

    void shutdown();

    class ResponseException extends IOException {
        final int responseCode;

        public ResponseException(String message, int responseCode) {
            super(message);
            this.responseCode = responseCode;
        }
    }

    class Response {
        final InputStream stream;
        final Bitmap bitmap;
        final boolean cached;
        final long contentLength;

        public Response(Bitmap bitmap, boolean loadedFromCache) {
            if (bitmap == null) throw new IllegalArgumentException("Bitmap may not be null.");
            this.stream = null;
            this.bitmap = bitmap;
            this.cached = loadedFromCache;
            this.contentLength = -1;
        }

        public Response(InputStream stream, boolean loadedFromCache, long contentLength) {
            if (stream == null) throw new IllegalArgumentException("Stream may not be null.");
            this.stream = stream;
            this.bitmap = null;
            this.cached = loadedFromCache;
            this.contentLength = contentLength;
        }

        public InputStream getInputStream() {
            return stream;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public long getContentLength() {
            return contentLength;
        }
    }
}
