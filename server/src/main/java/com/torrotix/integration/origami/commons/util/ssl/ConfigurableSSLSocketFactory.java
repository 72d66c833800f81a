/*
 * Wraps an SSLSocketFactory so that every createSocket overload passes the new socket through
 * configure before returning it, while the cipher suite queries go straight to the wrapped
 * factory. Configurators apply only to sockets created after they are added. They run in the order
 * they were added, so a later one can override settings made by an earlier one.
 */
package com.torrotix.integration.origami.commons.util.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every socket the wrapped factory creates to the added configurators.
 */
class ConfigurableSSLSocketFactory extends SSLSocketFactory {

    final SSLSocketFactory socketFactory;
    final List<SSLSocketConfig> configurators = new ArrayList<SSLSocketConfig>();

    public ConfigurableSSLSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Synchronized on the same instance as configure, so adding a configurator never changes the
     * list while configure iterates over it.
     */
    public synchronized void addSocketConfigurator(SSLSocketConfig config) {
        configurators.add(config);
    }

    protected synchronized Socket configure(Socket socket) {
        for (SSLSocketConfig config : configurators) {
            // The cast throws ClassCastException if the wrapped factory returns a socket that is
            // not an SSLSocket.
            config.configure((SSLSocket) socket);
        }
        return socket;
    }

    public String[] getDefaultCipherSuites() {
        return socketFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    /**
     * The socket is created unconnected and configured before the caller connects it.
     */
    public Socket createSocket() throws IOException {
        return configure(socketFactory.createSocket());
    }

    /**
     * Layers TLS over the existing socket s; autoClose decides whether closing the returned socket
     * also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return configure(socketFactory.createSocket(s, host, port, autoClose));
    }

    public Socket createSocket(String host, int port) throws IOException {
        return configure(socketFactory.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(socketFactory.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(socketFactory.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(socketFactory.createSocket(address, port, localAddress, localPort));
    }
}
