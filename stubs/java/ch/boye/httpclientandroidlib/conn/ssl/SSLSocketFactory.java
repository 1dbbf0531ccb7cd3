// Stand-in for httpclientandroidlib's SSLSocketFactory (not served): a TLS context that trusts the certificates of a key store.
package ch.boye.httpclientandroidlib.conn.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketFactory {
    public SSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
    }
}
