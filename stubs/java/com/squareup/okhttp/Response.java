// Stand-in for the OkHttp 2 fork's Response (not served): only the members this app calls.
package com.squareup.okhttp;

public final class Response {
    private final Request request;
    private final Protocol protocol;
    private final int code;
    private final String message;
    private final Headers headers;
    private final ResponseBody body;
    /** The okhttp3 response this one was read from, or null if it was built by hand. */
    final okhttp3.Response raw;

    private Response(Builder b) {
        this.request = b.request;
        this.protocol = b.protocol;
        this.code = b.code;
        this.message = b.message;
        this.headers = new Headers(b.headers.build());
        this.body = b.body;
        this.raw = null;
    }

    Response(Request request, okhttp3.Response raw) {
        this.request = request;
        this.protocol = Protocol.of(raw.protocol());
        this.code = raw.code();
        this.message = raw.message();
        this.headers = new Headers(raw.headers());
        this.body = raw.body() == null ? null : ResponseBody.of(raw.body());
        this.raw = raw;
    }

    /** The okhttp3 form of this response, answering the given okhttp3 request. */
    okhttp3.Response toOkHttp3(okhttp3.Request okRequest) {
        if (raw != null) return raw;
        return new okhttp3.Response.Builder()
                .request(okRequest)
                .protocol(protocol.okProtocol)
                .code(code)
                .message(message)
                .headers(headers.delegate)
                .body(body == null ? null : body.toOkHttp3())
                .build();
    }

    public Request request() {
        return request;
    }

    public Protocol protocol() {
        return protocol;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    /** True for codes 200 to 299. */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public Headers headers() {
        return headers;
    }

    public String header(String name) {
        return headers.get(name);
    }

    public ResponseBody body() {
        return body;
    }

    @Override public String toString() {
        return "Response{protocol=" + protocol + ", code=" + code + ", message=" + message
                + ", url=" + (request == null ? null : request.urlString()) + '}';
    }

    public static final class Builder {
        private Request request;
        private Protocol protocol;
        private int code = -1;
        private String message;
        private okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();
        private ResponseBody body;

        public Builder() {
        }

        public Builder request(Request request) {
            this.request = request;
            return this;
        }

        public Builder protocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder body(ResponseBody body) {
            this.body = body;
            return this;
        }

        public Response build() {
            if (request == null) throw new IllegalStateException("request == null");
            if (protocol == null) throw new IllegalStateException("protocol == null");
            if (code < 0) throw new IllegalStateException("code < 0: " + code);
            if (message == null) message = "";
            return new Response(this);
        }
    }
}
