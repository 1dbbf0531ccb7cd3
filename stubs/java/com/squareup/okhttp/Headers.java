// Stand-in for the OkHttp 2 fork's Headers (not served): only the members this app calls, kept in an okhttp3 Headers.
package com.squareup.okhttp;

import java.util.Set;

public final class Headers {
    final okhttp3.Headers delegate;

    Headers(okhttp3.Headers delegate) {
        this.delegate = delegate;
    }

    /** Alternating names and values, e.g. of("a", "1", "b", "2"). */
    public static Headers of(String... namesAndValues) {
        return new Headers(okhttp3.Headers.of(namesAndValues));
    }

    /** The last value of the header with this name (case-insensitive), or null. */
    public String get(String name) {
        return delegate.get(name);
    }

    public Set<String> names() {
        return delegate.names();
    }

    public int size() {
        return delegate.size();
    }

    @Override public String toString() {
        return delegate.toString();
    }

    public static final class Builder {
        private final okhttp3.Headers.Builder delegate = new okhttp3.Headers.Builder();

        public Builder add(String name, String value) {
            delegate.add(name, value);
            return this;
        }

        public Headers build() {
            return new Headers(delegate.build());
        }
    }
}
