// Stand-in for httpclientandroidlib's BasicHttpResponse (not served).
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;

import java.util.ArrayList;
import java.util.List;

public class BasicHttpResponse implements HttpResponse {
    private final StatusLine statusLine;
    private final List<Header> headers = new ArrayList<>();
    private HttpEntity entity;

    public BasicHttpResponse(StatusLine statusLine) {
        this.statusLine = statusLine;
    }

    @Override public StatusLine getStatusLine() {
        return statusLine;
    }

    @Override public HttpEntity getEntity() {
        return entity;
    }

    @Override public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    @Override public void addHeader(String name, String value) {
        headers.add(new Header() {
            @Override public String getName() {
                return name;
            }

            @Override public String getValue() {
                return value;
            }

            @Override public String toString() {
                return name + ": " + value;
            }
        });
    }

    @Override public Header getFirstHeader(String name) {
        for (Header h : headers) if (h.getName().equalsIgnoreCase(name)) return h;
        return null;
    }
}
