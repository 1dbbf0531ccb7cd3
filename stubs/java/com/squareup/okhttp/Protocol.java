// Stand-in for the OkHttp 2 fork's Protocol (not served): only the members this app calls. SPDY/3 is carried as HTTP/2 by okhttp3.
package com.squareup.okhttp;

public enum Protocol {
    HTTP_1_0("http/1.0", okhttp3.Protocol.HTTP_1_0),
    HTTP_1_1("http/1.1", okhttp3.Protocol.HTTP_1_1),
    SPDY_3("spdy/3.1", okhttp3.Protocol.HTTP_2),
    HTTP_2("h2", okhttp3.Protocol.HTTP_2);

    private final String name;
    final okhttp3.Protocol okProtocol;

    Protocol(String name, okhttp3.Protocol okProtocol) {
        this.name = name;
        this.okProtocol = okProtocol;
    }

    static Protocol of(okhttp3.Protocol p) {
        if (p == okhttp3.Protocol.HTTP_1_0) return HTTP_1_0;
        if (p == okhttp3.Protocol.HTTP_1_1) return HTTP_1_1;
        return HTTP_2;
    }

    @Override public String toString() {
        return name;
    }
}
