/*
 * Wraps Android's SSLCertificateSocketFactory as a standard SSLSocketFactory. Every socket it
 * creates gets the stored router host name set on it. When the factory is built with secure set to
 * true, sockets created from a host string are also handshaken and checked against the platform
 * default hostname verifier before being returned. Cipher-suite queries pass straight through to
 * the wrapped factory. Each construction records itself in a static field so other code can fetch
 * the last-built instance, and setHomeRouterHost must run before socket creation for the host name
 * to be anything but null.
 */
package com.norvibex.lanvodex.Network;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LanvodexSSLCertficateSocketFactory extends SSLSocketFactory {
    private static LanvodexSSLCertficateSocketFactory instance;
    private final SSLCertificateSocketFactory mSSLCertificateSocketFactory;
    private final boolean mSecure;
    /**
     * Host applied to every socket this factory creates; it stays null until setHomeRouterHost is
     * called and is shared by all sockets made afterwards.
     */
    private String mHost;
    
    LanvodexSSLCertficateSocketFactory(SSLCertificateSocketFactory sslCertificateSocketFactory, boolean secure) {
        this.mSSLCertificateSocketFactory = sslCertificateSocketFactory;
        this.mSecure = secure;
         // Overwrites the static field on each construction, so the getter returns only the newest
         // factory.
         instance = this;
        
    }
    
    private  void setHostName (final SSLSocket sslSocket) {
        mSSLCertificateSocketFactory.setHostname(sslSocket, mHost);
    }
    
    /**
     * Starts the handshake itself so that a session exists, and signals failure by throwing rather
     * than returning false; the name checked is the caller's host string, which may differ from
     * mHost.
     */
    private void verifyHostname (Socket socket, String hostname) throws IOException {
        if (!(socket instanceof SSLSocket))
            throw new IllegalArgumentException("Attempt to verify non-SSL socket");
        SSLSocket sock = (SSLSocket)socket;
        sock.startHandshake();
        
        SSLSession sslSession = sock.getSession();
        if (sslSession == null) {
            throw new SSLException("Cannot verify SSL socket without session");
        }
        
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)) {
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + hostname);
        }
    }
    
    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        
        final SSLSocket sslSocket = (SSLSocket) mSSLCertificateSocketFactory.createSocket(socket, s, i, b);
        // Runs before verifyHostname starts the handshake, so the stored name is already set on
        // the socket when the handshake begins.
        setHostName(sslSocket);
        if (mSecure) {
            verifyHostname(sslSocket, s);
        }
        
        return sslSocket;
    }
    
    @Override
    public Socket createSocket() throws IOException {
        // The socket is unconnected here, so no host string is known yet; only the stored name is
        // set and no verification happens, even when secure.
        final SSLSocket sslSocket = (SSLSocket) mSSLCertificateSocketFactory.createSocket();
        setHostName(sslSocket);
        return sslSocket;
    }
    
    @Override
    public Socket createSocket(InetAddress inetAddress, int i1, InetAddress inetAddress1, int i2) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) mSSLCertificateSocketFactory.createSocket(inetAddress, i1, inetAddress1, i2);
        setHostName(sslSocket);
        
        return sslSocket;
    }
    
    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) mSSLCertificateSocketFactory.createSocket(inetAddress, i);
        setHostName(sslSocket);
        
        return sslSocket;
    }
    
    @Override
    public Socket createSocket(String address, int port,
                               InetAddress clientAddress, int clientPort)
            throws IOException {
        
        final SSLSocket sslSocket = (SSLSocket)mSSLCertificateSocketFactory
                .createSocket(address, port, clientAddress, clientPort);
        
        setHostName(sslSocket);
        if (mSecure) {
            verifyHostname(sslSocket, address);
        }
        return sslSocket;
    }
    
    @Override
    public Socket createSocket(String s, int i) throws IOException {
        final SSLSocket sslSocket = (SSLSocket) mSSLCertificateSocketFactory.createSocket(s, i);
        setHostName(sslSocket);
        
        if (mSecure) {
            verifyHostname(sslSocket, s);
        }
        return sslSocket;
    }
    
    @Override
    public String[] getDefaultCipherSuites() {
        // Both cipher-suite lists come unchanged from the wrapped factory.
        return mSSLCertificateSocketFactory.getDefaultCipherSuites();
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return mSSLCertificateSocketFactory.getSupportedCipherSuites();
    }
    
   public void setHomeRouterHost (String host) {
        mHost = host;
    }

    /**
     * @return the most recently created instance
     */
    public static LanvodexSSLCertficateSocketFactory getLanvodexSSLCertficateSocketFactory () {
        return instance;
    }
}
