// Stand-in for the OkHttp 2 fork's MediaType (not served): only the members this app calls; parsing is okhttp3's.
package com.squareup.okhttp;

public final class MediaType {
    final okhttp3.MediaType delegate;

    private MediaType(okhttp3.MediaType delegate) {
        this.delegate = delegate;
    }

    /** Returns null when the string is not a well-formed media type. */
    public static MediaType parse(String string) {
        okhttp3.MediaType parsed = string == null ? null : okhttp3.MediaType.parse(string);
        return parsed == null ? null : new MediaType(parsed);
    }

    static MediaType of(okhttp3.MediaType okMediaType) {
        return okMediaType == null ? null : new MediaType(okMediaType);
    }

    @Override public String toString() {
        return delegate.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MediaType && ((MediaType) o).delegate.equals(delegate);
    }

    @Override public int hashCode() {
        return delegate.hashCode();
    }
}
