// Stand-in for httpclientandroidlib's BasicHttpEntity (not served): a body read from a stream set on it.
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BasicHttpEntity implements HttpEntity {
    private InputStream content;
    private long length = -1;

    public BasicHttpEntity() {
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public void setContentLength(long length) {
        this.length = length;
    }

    @Override public long getContentLength() {
        return length;
    }

    @Override public InputStream getContent() {
        if (content == null) throw new IllegalStateException("Content has not been provided");
        return content;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        try (InputStream in = getContent()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
    }
}
