package com.torrotix.air.net;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * Makes the sockets of the broker transport "ah3" (URI scheme <code>ah3://host:port</code>), on
 * which agents, relays and the server's broker meet. Starting a strategy makes it serve that
 * scheme in this JVM.
 */
public interface SocketFactoryStrategy {

    /** The URI scheme of the broker transport served by the started strategy. */
    String TRANSPORT_SCHEME = "ah3";

    void start() throws Exception;

    void stop();

    SocketFactory getSocketFactory();

    ServerSocketFactory getServerSocketFactory();
}
