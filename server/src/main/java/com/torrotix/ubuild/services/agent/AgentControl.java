/*
 * Sends control commands to the single agent named by endpointId, using the AgentControlClient
 * looked up in the ServiceRegistry on each call. Each command addresses the agent through a "jms"
 * URI built from the endpoint id, and the upgrade and connectivity commands also pass a file URL
 * formed from the server settings' agent external URL. runConnectivityTest blocks for up to 60
 * seconds on a lock that its listener notifies, while updateAgentInformation fires two requests
 * without waiting and lets their listeners report through one shared callback.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlClient;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.integration.origami.commons.util.atomicstate.AtomicState;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;

import java.net.URI;
import java.net.URISyntaxException;

public class AgentControl {

    private final String endpointId;
    
    public AgentControl(String endpointId) {
        this.endpointId = endpointId;
    }
    
    public void shutdownAgent() throws Exception {
        AgentControlClient client = getAgentControlClient();
        URI agentURI = getAgentURI(endpointId);
        
        client.sendShutdown(agentURI);
    }
    
    public void restartAgent() throws Exception {
        AgentControlClient client = getAgentControlClient();
        URI agentURI = getAgentURI(endpointId);
        
        client.sendRestart(agentURI);
    }
    
    public void upgradeAgent() throws Exception {
        AgentControlClient client = getAgentControlClient();
        String upgradeFileUrl = getAgentUpgradeUrl();
        URI agentURI = getAgentURI(endpointId);
        
        client.sendUpgrade(agentURI, upgradeFileUrl);
    }

    public String runConnectivityTest() throws Exception {
        AgentControlClient client = getAgentControlClient();
        
        // The listener's handlers call notifyAll on this same object to end the wait below.
        Object lock = new Object();
        AgentControlAgentConnectivityListener listener = new AgentControlAgentConnectivityListener(lock);
        URI agentURI = getAgentURI(endpointId);
        String url = getTestFileUrl();
        
        try {
            // Sending while holding the lock means a fast reply cannot notify before the wait
            // starts: the listener blocks on the lock until wait releases it.
            synchronized (lock) {
                client.sendConnectivityTestRequest(agentURI, url, listener);
                // Waits at most 60 000 ms; if no handler runs in time, the listener still holds
                // its default timed-out message.
                lock.wait(60 * 1000);
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag, then falls through to return whatever response the
            // listener holds so far.
            Thread.currentThread().interrupt();
        }
        
        return listener.getResponse();
    }
    
    void updateAgentInformation(AtomicState<EndpointState> endpointState) throws Exception {
        // One callback is shared by both listeners, so version and property replies update the
        // same endpoint state.
        AgentInformationCallback cb = new AgentInformationCallback(endpointState, endpointId);
        AgentControlClient client = getAgentControlClient();
        URI agentURI = getAgentURI(endpointId);
        
        AgentControlAgentVersionListener vl =
                new AgentControlAgentVersionListener(endpointId, cb);
        // Both requests are sent back to back without waiting; replies arrive later through the
        // listeners.
        client.sendVersionRequest(agentURI, vl);
        
        AgentControlAgentPropertiesListener pl =
                new AgentControlAgentPropertiesListener(endpointId, cb);
        client.sendPropertiesRequest(agentURI, pl);
    }

    protected String getTestFileUrl() {
        ServerSettings settings;

        try {
            settings = ServerSettingsFactory.getInstance().restore();
        } catch (PersistenceException e2) {
            // The checked persistence failure is rethrown unchecked.
            throw new PersistenceRuntimeException(e2);
        }
        
        String url = settings.getAgentExternalUrl();
        
        if (!url.endsWith("/")) {
            url += "/";
        }
        
        url += "blank.txt";
        
        return url;
    }

    protected AgentControlClient getAgentControlClient() {
        return ServiceRegistry.getInstance().getInstance(AgentControlClient.class);
    }
    
    protected URI getAgentURI(String endpointId) {
        URI agentURI;
        try {
            agentURI = new URI("jms", endpointId, null, null);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("Agent " + endpointId + " did not produce a valid URI", e);
        }

        return agentURI;
    }
    
    protected String getAgentUpgradeUrl() {
        ServerSettings settings;

        try {
            settings = ServerSettingsFactory.getInstance().restore();
        } catch (PersistenceException e2) {
            throw new PersistenceRuntimeException(e2);
        }
        
        String url = settings.getAgentExternalUrl();
        
        if (!url.endsWith("/")) {
            url += "/";
        }
        
        // Same one-slash joining as getTestFileUrl, with the upgrade jar name appended.
        url += "air-agentupgrade.jar";
        
        return url;
    }
    
}
