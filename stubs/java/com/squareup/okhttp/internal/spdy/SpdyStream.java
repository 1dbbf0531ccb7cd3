// Stand-in for the OkHttp 2 fork's internal.spdy.SpdyStream (not served): the stream handed to a PushObserver. okhttp3 has no server push, so none is ever made here.
package com.squareup.okhttp.internal.spdy;

public final class SpdyStream {
    private volatile boolean open = true;

    SpdyStream() {
    }

    public boolean isOpen() {
        return open;
    }
}
