/*
 * Opens connected client sockets through one shared instance, logging each target at debug level
 * before connecting; callers use the JDK default socket factory or pass their own.
 */
package com.torrotix.devilfish.services.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

/**
 * Opens the sockets of devilfish connections.
 */
public final class SocketService {

    private static final Logger log = Logger.getLogger(SocketService.class);

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static final SocketService instance = new SocketService();

    public static SocketService getInstance() {
        return instance;
    }

    public Socket createSocket(String endpointId, InetAddress address, int port) throws IOException {
        return createSocket(endpointId, SocketFactory.getDefault(), address, port);
    }

    public Socket createSocket(String endpointId, SocketFactory socketFactory, InetAddress address, int port)
            throws IOException {
        // A null endpointId leaves the suffix out, so the line shows only address and port.
        log.debug("Connecting to " + address + ":" + port + (endpointId == null ? "" : " (" + endpointId + ")"));
        return socketFactory.createSocket(address, port);
    }

    private SocketService() {
    }
}
