// Stand-in for httpclientandroidlib's HttpUriRequest (not served): a request without a body, by method and URI.
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;

public interface HttpUriRequest {
    String getMethod();

    URI getURI();
}
