/*
 * Wraps the socket factory of a TLS SSLContext. Each socket made by any of the five createSocket
 * overloads goes through enableProtocols before it is returned. The cipher suite queries are
 * passed straight to the wrapped factory.
 */
package com.telvatec.sqbx.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the default TLS context, with the default trust, whose sockets have every
 * protocol version they support enabled, so that TLS 1.1 and 1.2 are also used where the platform
 * leaves them off by default.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Built once in the constructor; every overload below delegates to it.
     */
    private SSLSocketFactory factory;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults for each.
        context.init(null, null, null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected. With autoClose set, closing the TLS
        // socket also closes s.
        return enableProtocols(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * The cast holds because every socket comes from an SSLContext factory. Its supported
     * protocols are set as the enabled ones before the handshake.
     */
    private Socket enableProtocols(Socket socket) {
        ((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket).getSupportedProtocols());
        return socket;
    }
}
