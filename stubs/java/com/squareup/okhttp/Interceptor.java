// Stand-in for the OkHttp 2 fork's Interceptor (not served): only the members this app calls.
package com.squareup.okhttp;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;

        Connection connection();
    }
}
