// Stand-in for the OkHttp 2 fork's Connection (not served): what Interceptor.Chain.connection() returns, an okhttp3 connection.
package com.squareup.okhttp;

public final class Connection {
    private final okhttp3.Connection delegate;

    Connection(okhttp3.Connection delegate) {
        this.delegate = delegate;
    }

    @Override public String toString() {
        return delegate.toString();
    }
}
