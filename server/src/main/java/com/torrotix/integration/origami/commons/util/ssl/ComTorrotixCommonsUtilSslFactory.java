package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Provides factory methods for creating delegate instances for classes in the com.torrotix.integration.origami.commons.util.ssl package 
 */
@Deprecated
@BridgeMethodsAdded
public class ComTorrotixCommonsUtilSslFactory {
    
    /**
     * Build an OpenX509TrustManager
     */
    public OpenX509TrustManager newOpenX509TrustManager() {
        return new OpenX509TrustManager();
    }

    /**
     * Build a ClientAuthSSLServerSocketFactory
     */
    public ClientAuthSSLServerSocketFactory newClientAuthSSLServerSocketFactory(SSLServerSocketFactory socketFactory, ClientAuthMode clientAuthMode) {
        return new ClientAuthSSLServerSocketFactory(socketFactory, clientAuthMode);
    }
}
