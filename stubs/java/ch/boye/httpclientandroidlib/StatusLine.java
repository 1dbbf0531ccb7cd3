// Stand-in for httpclientandroidlib's StatusLine (not served).
package ch.boye.httpclientandroidlib;

public interface StatusLine {
    ProtocolVersion getProtocolVersion();

    int getStatusCode();

    String getReasonPhrase();
}
