// Stand-in for the OkHttp 2 fork's PushObserver (not served). okhttp3 has no server push, so an observer set on a request is kept but never called.
package com.squareup.okhttp;

import com.squareup.okhttp.internal.spdy.SpdyStream;

import okio.BufferedSource;

public interface PushObserver {
    /** Called for a stream the server pushes alongside the request; returning true cancels it. */
    boolean onPush(Request request, BufferedSource source, SpdyStream stream);
}
