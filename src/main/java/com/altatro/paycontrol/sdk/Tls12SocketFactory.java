/*
 * Wraps the socket factory of a given SSLContext so each socket it makes is limited to TLS 1.2.
 * Every createSocket overload delegates to the wrapped factory and passes the result through
 * enforceTls12. The cipher-suite queries go straight through.
 */
package com.altatro.paycontrol.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor from the context's own factory.
     */
    private SSLSocketFactory factory;

    public Tls12SocketFactory(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException {
        this.factory = sslContext.getSocketFactory();
    }

    private Socket enforceTls12(Socket socket) {
        // Null sockets and sockets that are not SSLSocket are returned unchanged. For an
        // SSLSocket, the setting takes effect at the handshake, which has not started yet when the
        // socket is returned here.
        if(null!=socket && socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enforceTls12(factory.createSocket());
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
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the new socket
        // also closes the one underneath.
        return enforceTls12(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enforceTls12(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enforceTls12(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enforceTls12(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enforceTls12(factory.createSocket(address, port, localAddress, localPort));
    }



}
