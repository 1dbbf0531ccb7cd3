// Stand-in for httpclientandroidlib's SSLSocketFactory (not served): TLS sockets that trust the certificates of a key store.
package ch.boye.httpclientandroidlib.conn.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketFactory {
    private final javax.net.ssl.SSLSocketFactory factory;

    public SSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        this.factory = context.getSocketFactory();
    }

    /** An unconnected TLS socket. */
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }
}
