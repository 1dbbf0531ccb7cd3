// Stand-in for httpclientandroidlib's HttpResponse (not served): only the members this app's callers need.
package ch.boye.httpclientandroidlib;

public interface HttpResponse {
    StatusLine getStatusLine();

    HttpEntity getEntity();

    void setEntity(HttpEntity entity);

    void addHeader(String name, String value);

    /** The first header with this name (case-insensitive), or null. */
    Header getFirstHeader(String name);
}
