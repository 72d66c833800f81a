package com.torrotix.integration.origami.commons.util.ssl;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates server sockets that ask for client certificates as the mode says.
 */
public class ClientAuthSSLServerSocketFactory extends ConfigurableSSLServerSocketFactory {

    public ClientAuthSSLServerSocketFactory(SSLServerSocketFactory socketFactory, ClientAuthMode clientAuthMode) {
        super(socketFactory);
        addSocketConfigurator(clientAuthMode);
    }
}
