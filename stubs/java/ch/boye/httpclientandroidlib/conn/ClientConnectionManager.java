// Stand-in for httpclientandroidlib's ClientConnectionManager (not served): a type only; DefaultHttpClient pools through okhttp3.
package ch.boye.httpclientandroidlib.conn;

public interface ClientConnectionManager {
}
