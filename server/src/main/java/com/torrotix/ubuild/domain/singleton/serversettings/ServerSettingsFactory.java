package com.torrotix.ubuild.domain.singleton.serversettings;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.SingletonFactory;

public class ServerSettingsFactory
extends SingletonFactory {
    /**
     * The instance.
     */
    @Inject
    private static ServerSettingsFactory instance = new ServerSettingsFactory();
    
    /**
     * @return the factory instance
     */
    public static ServerSettingsFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected ServerSettingsFactory() {
    }

    /**
     * Restores the settings. 
     * @return the restored settings
     * @throws PersistenceException on error
     */
    public ServerSettings restore() 
    throws PersistenceException {
        ServerSettings result = this.restore(ServerSettings.class);
        
        if (result != null) {
            // Set the bind IP address from the system properties
            String bindIP = System.getProperty("install.server.ip", "0.0.0.0");
            result.setBindIP(bindIP);

            // Set the server's HTTP port
            try {
                String listenPort = System.getProperty("install.server.port", "4567");
                // A non-numeric port aborts the restore rather than falling back to the default.
                result.setListenPort(Integer.parseInt(listenPort));
            } catch (NumberFormatException nfe) {
                throw new PersistenceException("Unable to read the server port setting.", nfe);
            }

            // Set the server's agent port
            try {
                String agentPort = System.getProperty("install.server.jms.port", "7915");
                result.agentPort = Integer.parseInt(agentPort);
            } catch (NumberFormatException nfe) {
                throw new PersistenceException("Unable to read the server agent port setting.", nfe);
            }

            // Secure is always set on, whatever was stored.
            result.setSecure(true);

            // Set the mutual auth option
            boolean serverAgentUseMutualAuth = Boolean.getBoolean("install.server.jms.mutualAuth");
            result.setMutualAuth(serverAgentUseMutualAuth);
        }

        return result;
    }
}
