// Stand-in for httpclientandroidlib's BasicStatusLine (not served).
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.ProtocolVersion;
import ch.boye.httpclientandroidlib.StatusLine;

public class BasicStatusLine implements StatusLine {
    private final ProtocolVersion version;
    private final int code;
    private final String reason;

    public BasicStatusLine(ProtocolVersion version, int code, String reason) {
        this.version = version;
        this.code = code;
        this.reason = reason;
    }

    @Override public ProtocolVersion getProtocolVersion() {
        return version;
    }

    @Override public int getStatusCode() {
        return code;
    }

    @Override public String getReasonPhrase() {
        return reason;
    }

    @Override public String toString() {
        return version + " " + code + (reason == null ? "" : " " + reason);
    }
}
