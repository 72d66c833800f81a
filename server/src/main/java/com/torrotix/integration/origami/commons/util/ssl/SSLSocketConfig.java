package com.torrotix.integration.origami.commons.util.ssl;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Configures sockets as a socket factory creates them.
 */
public interface SSLSocketConfig {

    void configure(SSLSocket socket);

    void configure(SSLServerSocket socket);
}
