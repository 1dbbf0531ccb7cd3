// Stand-in for httpclientandroidlib's ProtocolVersion (not served).
package ch.boye.httpclientandroidlib;

public class ProtocolVersion {
    private final String protocol;
    private final int major;
    private final int minor;

    public ProtocolVersion(String protocol, int major, int minor) {
        this.protocol = protocol;
        this.major = major;
        this.minor = minor;
    }

    @Override public String toString() {
        return protocol + '/' + major + '.' + minor;
    }
}
