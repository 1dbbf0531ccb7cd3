// Stand-in for httpclientandroidlib's InputStreamEntity (not served): a body streamed from an InputStream.
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamEntity implements HttpEntity {
    private final InputStream content;
    private final long length;

    /** length: the number of bytes to send, or negative to send until the stream ends. */
    public InputStreamEntity(InputStream content, long length) {
        if (content == null) throw new IllegalArgumentException("Source input stream may not be null");
        this.content = content;
        this.length = length;
    }

    @Override public long getContentLength() {
        return length;
    }

    @Override public InputStream getContent() {
        return content;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        try (InputStream in = content) {
            byte[] buffer = new byte[8192];
            long remaining = length;
            int n;
            while (length < 0 || remaining > 0) {
                n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, remaining));
                if (n == -1) break;
                out.write(buffer, 0, n);
                remaining -= n;
            }
        }
    }
}
