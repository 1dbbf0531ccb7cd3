// Stand-in for httpclientandroidlib's HttpEntity (not served): a response or request body.
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {
    /** The length in bytes, or a negative number if unknown. */
    long getContentLength();

    InputStream getContent() throws IOException;

    void writeTo(OutputStream out) throws IOException;
}
