// Stand-in for httpclientandroidlib's Header (not served): a header name and value.
package ch.boye.httpclientandroidlib;

public interface Header {
    String getName();

    String getValue();
}
