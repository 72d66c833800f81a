/*
 * Wraps another SSL socket factory so that each SSL socket it hands out has every protocol the
 * caller listed enabled except SSLv2Hello. Each createSocket overload delegates to the wrapped
 * factory and then passes the new socket through applySupportedProtocols. The filtered protocol
 * array is built once in the constructor and shared by all sockets. Cipher suite queries go
 * straight to the wrapped factory.
 */
package com.torrotix.integration.origami.commons.httpcomponentsutil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class FlexibleSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory internalFactory;
    private final String[] supportedProtocols;

    FlexibleSSLSocketFactory(SSLSocketFactory internalFactory, String[] supportedProtocols) {
        this.internalFactory = internalFactory;

        // make a list of all protocols except for SSLv2Hello
        List<String> enabledProtos = new ArrayList<String>(supportedProtocols.length);
        // The match ignores case, so {"SSLv2Hello", "TLSv1.2"} becomes {"TLSv1.2"}, and
        // "sslv2hello" is dropped too.
        for (String proto : supportedProtocols) {
            if (!"SSLv2Hello".equalsIgnoreCase(proto)) {
                enabledProtos.add(proto);
            }
        }

        // Passing an empty array lets toArray allocate a result exactly the size of the filtered
        // list.
        this.supportedProtocols = enabledProtos.toArray(new String[0]);
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket gets its protocols set here, before any handshake can run.
        Socket result = internalFactory.createSocket();
        applySupportedProtocols(result);
        return result;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Layers SSL over the already open socket s, so the protocol list must be applied before
        // the first handshake on it.
        Socket result = internalFactory.createSocket(s, host, port, autoClose);
        applySupportedProtocols(result);
        return result;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket result = internalFactory.createSocket(host, port);
        applySupportedProtocols(result);
        return result;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket result = internalFactory.createSocket(host, port);
        applySupportedProtocols(result);
        return result;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException {
        Socket result = internalFactory.createSocket(host, port, localHost, localPort);
        applySupportedProtocols(result);
        return result;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        Socket result = internalFactory.createSocket(address, port, localAddress, localPort);
        applySupportedProtocols(result);
        return result;
    }

    /**
     * Cipher suites are not filtered, unlike protocols.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return internalFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalFactory.getSupportedCipherSuites();
    }

    /**
     * Applies the supported protocols to the socket.
     *
     * @param socket
     *            the socket
     */
    protected void applySupportedProtocols(Socket socket) {
        // Non-SSL sockets are returned untouched. setEnabledProtocols throws
        // IllegalArgumentException if any listed protocol is unsupported by the socket.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(supportedProtocols);
        }
    }

}
