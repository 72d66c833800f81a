/*
 * Builds a secure socket factory strategy from the keystore and certificate settings in the relay
 * properties and ties it to the Service start and stop calls. Other services, such as the JMS
 * connection strategy factory, get it through getSocketFactoryStrategy.
 */
package com.torrotix.air.agentrelay.net;

import com.torrotix.air.agentrelay.AgentRelayProperties;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.SocketFactoryStrategySecure;

public class SocketFactoryStrategyService implements Service {
    
    private final SocketFactoryStrategy socketFactoryStrategy;

    public static SocketFactoryStrategyService createSocketFactoryStrategyService(
            AgentRelayProperties properties) {

        String keystorePath = properties.getProperty("agentrelay.keystore", "conf/jms-relay/agentrelay.keystore");
        String keystorePasswordCrypt = properties.getProperty("agentrelay.keystore.password", "changeit");
        // The certificate password falls back to the keystore password when
        // agentrelay.cert.password is not set.
        String keyPasswordCrypt = properties.getProperty("agentrelay.cert.password", keystorePasswordCrypt);
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value turns
        // mutual authentication off.
        boolean isMutualAuth = Boolean.valueOf(properties.getProperty("agentrelay.jms_proxy.mutualAuth", "false"));
        
        SocketFactoryStrategy socketFactoryStrategy = new SocketFactoryStrategySecure(keystorePath, keystorePasswordCrypt, keyPasswordCrypt, isMutualAuth, false);
        
        return new SocketFactoryStrategyService(socketFactoryStrategy);
    }
    
    public SocketFactoryStrategyService(SocketFactoryStrategy socketFactoryStrategy) {
        this.socketFactoryStrategy = socketFactoryStrategy;
    }
    
    @Override
    public void start() {
        try {
            socketFactoryStrategy.start();
        } catch (Exception e) {
            // Start failures are rethrown unchecked to fit the Service signature.
            throw new RuntimeException(e);
        }        
    }
    
    @Override
    public void stop() {
        socketFactoryStrategy.stop();
    }
    
    public SocketFactoryStrategy getSocketFactoryStrategy() {
        return this.socketFactoryStrategy;
    }
}
