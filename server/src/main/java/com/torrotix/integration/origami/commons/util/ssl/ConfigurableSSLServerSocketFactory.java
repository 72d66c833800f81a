/*
 * Wraps another SSL server socket factory so that each server socket made by its
 * createServerSocket overloads is passed through the registered configurators, in the order they
 * were added, before it is returned. Cipher suite queries go straight to the wrapped factory. A
 * configurator added later does not touch sockets already handed out.
 */
package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

@BridgeMethodsAdded
class ConfigurableSSLServerSocketFactory extends SSLServerSocketFactory {
    
    final SSLServerSocketFactory socketFactory;
    /**
     * Both adding and the configure loop lock this instance, so the list never changes while a
     * socket is being configured.
     */
    List<SSLSocketConfig> configurators = new ArrayList();
    
    public ConfigurableSSLServerSocketFactory(SSLServerSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }
    
    public synchronized void addSocketConfigurator(SSLSocketConfig config) {
        configurators.add(config);
    }
    
    protected synchronized void configure(SSLServerSocket socket) {
        for (SSLSocketConfig config : configurators) {
            config.configure(socket);
        }
    }
    
    public String[] getDefaultCipherSuites() {
        return socketFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        // The cast expects the wrapped factory to return SSLServerSocket instances; any other type
        // raises ClassCastException before configuration.
        SSLServerSocket socket = (SSLServerSocket)socketFactory.createServerSocket(port);
        configure(socket);
        return socket;
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        SSLServerSocket socket = (SSLServerSocket)socketFactory.createServerSocket(port, backlog);
        configure(socket);
        return socket;
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        SSLServerSocket socket = (SSLServerSocket)socketFactory.createServerSocket(port, backlog, ifAddress);
        configure(socket);
        return socket;
    }
}
