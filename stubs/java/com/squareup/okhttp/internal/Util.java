// Stand-in for the OkHttp 2 fork's internal.Util (not served): only closeQuietly.
package com.squareup.okhttp.internal;

import java.io.Closeable;

public final class Util {
    private Util() {
    }

    /** Closes the closeable, ignoring null and any non-fatal exception. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}
