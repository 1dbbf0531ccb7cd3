// Stand-in for the OkHttp 2 fork's Request (not served): only the members this app calls, including the fork's per-request
// settings (read/write timeouts, a fixed host address, a push observer, no retry), which Call applies to the okhttp3 call.
package com.squareup.okhttp;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public final class Request {
    private final String url;
    private final String method;
    private final Headers headers;
    private final RequestBody body;
    private final Object tag;
    final long readTimeoutMs;
    final long writeTimeoutMs;
    final InetAddress hostIP;
    final PushObserver pushObserver;
    final boolean dontRetry;
    private volatile Headers trailers;

    private Request(Builder b) {
        this.url = b.url;
        this.method = b.method;
        this.headers = new Headers(b.headers.build());
        this.body = b.body;
        this.tag = b.tag;
        this.readTimeoutMs = b.readTimeoutMs;
        this.writeTimeoutMs = b.writeTimeoutMs;
        this.hostIP = b.hostIP;
        this.pushObserver = b.pushObserver;
        this.dontRetry = b.dontRetry;
    }

    public URL url() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Malformed URL: " + url, e);
        }
    }

    public String urlString() {
        return url;
    }

    public String method() {
        return method;
    }

    public Headers headers() {
        return headers;
    }

    public String header(String name) {
        return headers.get(name);
    }

    public RequestBody body() {
        return body;
    }

    /** The tag given to the builder, or null. */
    public Object tag() {
        return tag;
    }

    /** The trailers sent after this request's body (set through Call.setRequestTrailers), or null. */
    public Headers trailers() {
        return trailers;
    }

    void setTrailers(Headers trailers) {
        this.trailers = trailers;
    }

    /** The okhttp3 form of this request, tagged with the call that carries it. */
    okhttp3.Request toOkHttp3(Call call) {
        okhttp3.Request.Builder b = new okhttp3.Request.Builder()
                .url(url)
                .headers(headers.delegate)
                .method(method, body == null ? null : body.toOkHttp3(call));
        if (call != null) b.tag(Call.class, call);
        return b.build();
    }

    /** The request as okhttp3 sends it on the network, keeping this request's body, tag and settings. */
    Request withNetworkForm(okhttp3.Request network) {
        Builder b = new Builder();
        b.url = network.url().toString();
        b.method = network.method();
        b.headers = network.headers().newBuilder();
        b.body = body;
        b.tag = tag;
        b.readTimeoutMs = readTimeoutMs;
        b.writeTimeoutMs = writeTimeoutMs;
        b.hostIP = hostIP;
        b.pushObserver = pushObserver;
        b.dontRetry = dontRetry;
        Request r = new Request(b);
        r.trailers = trailers;
        return r;
    }

    @Override public String toString() {
        return "Request{method=" + method + ", url=" + url + ", tag=" + tag + '}';
    }

    public static final class Builder {
        private String url;
        private String method = "GET";
        private okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();
        private RequestBody body;
        private Object tag;
        private long readTimeoutMs = -1;
        private long writeTimeoutMs = -1;
        private InetAddress hostIP;
        private PushObserver pushObserver;
        private boolean dontRetry;

        public Builder() {
        }

        /** Throws IllegalArgumentException if the URL is not a valid http or https URL. */
        public Builder url(String url) {
            if (url == null) throw new NullPointerException("url == null");
            okhttp3.HttpUrl.get(url);
            this.url = url;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder get() {
            this.method = "GET";
            this.body = null;
            return this;
        }

        public Builder post(RequestBody body) {
            if (body == null) throw new NullPointerException("body == null");
            this.method = "POST";
            this.body = body;
            return this;
        }

        /** Replaces any header with this name. */
        public Builder header(String name, String value) {
            headers.set(name, value);
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        /** Read timeout for this request only, in milliseconds (0 means none). */
        public Builder readTimeout(long timeoutMs) {
            this.readTimeoutMs = timeoutMs;
            return this;
        }

        /** Write timeout for this request only, in milliseconds (0 means none). */
        public Builder writeTimeout(long timeoutMs) {
            this.writeTimeoutMs = timeoutMs;
            return this;
        }

        /** Connect to this address instead of resolving the URL's host (null: resolve as usual). */
        public Builder hostIP(InetAddress address) {
            this.hostIP = address;
            return this;
        }

        /** Kept with the request; okhttp3 has no server push, so the observer is never called. */
        public Builder pushObserver(PushObserver observer) {
            this.pushObserver = observer;
            return this;
        }

        /** True: a failed connection is not retried (the body can be written only once). */
        public Builder dontRetry(boolean dontRetry) {
            this.dontRetry = dontRetry;
            return this;
        }

        public Request build() {
            if (url == null) throw new IllegalStateException("url == null");
            return new Request(this);
        }
    }
}
