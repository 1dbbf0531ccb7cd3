// Stand-in for httpclientandroidlib's HttpParams (not served): a type only.
package ch.boye.httpclientandroidlib.params;

public interface HttpParams {
}
