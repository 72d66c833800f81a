package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public interface SSLConfiguratorPolicy {

    /**
     * Returns protocols enabled for an {@link SSLServerSocket} or {@link SSLSocket}
     * @param supportedProtocols protocol names supported by the SSL implementation.
     * @param server if true, generate results for a {@link SSLServerSocket}, otherwise assume for an {@link SSLSocket}.
     * @return array of protocol names enabled for the socket.
     */
    public String[] enabledProtocols(String[] supportedProtocols, boolean server);

    /**
     * Returns cipher suites enabled for an {@link SSLServerSocket} or {@link SSLSocket}
     * @param supportedCipherSuites cipher suite names supported by the SSL implementation.
     * @return list of cipher suites enabled for the socket
     */
    public String[] enabledCipherSuites(String[] supportedCipherSuites);
    
}
