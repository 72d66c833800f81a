/*
 * Turns agent and relay connection events into AgentStatusTask objects queued on the
 * AgentTaskBatcher, which later runs each one against the Agent for its endpoint. Online tasks
 * either mark the agent ONLINE directly or set it CONNECTING and request its metadata. Offline
 * tasks register the agent offline and delete it if its id was queued through queueForDeletion. A
 * PropertyCollectorResender is started and interrupted along with the manager. Relay disconnects
 * are applied in bulk inside the manager's own transaction.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.agent_mgr.AbstractAgentManager;
import com.torrotix.air.agent_mgr.AgentDetectionStrategy;
import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.agent_mgr.AgentStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class UDAgentManager extends AbstractAgentManager implements AgentManager {

    private final static Logger log = Logger.getLogger(UDAgentManager.class);
    /**
     * Static and shared by all instances. queueForDeletion adds ids here, and an id is removed
     * only when its agent next goes offline while connected.
     */
    private static Set<UUID> agentsForDeletion = new HashSet<UUID>();
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();
    private final PropertyCollectorResender resender;

    public static void queueForDeletion(UUID id) {
        agentsForDeletion.add(id);
    }

    public UDAgentManager(AgentDetectionStrategy agentDetector) {
        super(agentDetector, null);
        AgentControlManager controlManager = AgentControlManager.getInstance();
        // The resender is created here but runs only between start and stop.
        resender = new PropertyCollectorResender(UDTxManagerLookup.get(), controlManager,
                UDHALockManagerLookup.get(), agentFactory, 30000L, 5000L, 30000L);
    }


    @Override
    public void start() throws Exception {
        super.start();
        resender.start();
    }


    @Override
    public void stop() {
        // The resender is interrupted before the superclass shuts down.
        resender.interrupt();
        super.stop();
    }

    @Override
    public void agentConnected(String relayId, String endpointId) {
        if (log.isTraceEnabled()) {
            log.trace("UDAgentManager.agentConnected(" + relayId + ", " + endpointId + ")");
        }
        super.agentConnected(relayId, endpointId);
    }
    /**
     * This overload skips the superclass and queues a status task directly, carrying the
     * collect-properties and topology-sync flags.
     */
    public void agentConnected(String relayId, String endpointId, boolean collectProperties, boolean topologySync) {
        if (log.isTraceEnabled()) {
            log.trace("UDAgentManager.agentConnected(" + relayId + ", " + endpointId + ", " + collectProperties + ")");
        }
        this.agentStatusChanged(relayId, endpointId, true, collectProperties, topologySync);
    }


    public void agentDisconnected(String relayId, String endpointId) {
        if (log.isTraceEnabled()) {
            log.trace("UDAgentManager.agentDisconnected(" + relayId + ", " + endpointId + ")");
        }
        super.agentDisconnected(relayId, endpointId);
    }

    public void agentStatusChanged(String relayId, String endpointId, boolean online, boolean collectProperties, boolean topologySync) {
       AgentStatusTask change = new AgentStatusTask(relayId, endpointId, online, collectProperties, topologySync);
       AgentTaskBatcher.getInstance().queue(change);
    }

    public void agentStatusChanged(String relayId, String endpointId, boolean online) {
       // The short form always asks for property collection and no topology sync.
       agentStatusChanged(relayId, endpointId, online, true, false);
    }

    /**
     * A null relay id is ignored. Otherwise every agent on the relay is set offline in one bulk
     * update, committed in its own transaction and always closed by forceEnd.
     */
    public void relayDisconnected(String relayId) {
        if (relayId != null) {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                int affectedAgents = agentFactory.setAgentsToOfflineForRelay(relayId);
                log.info("Set " + affectedAgents + " as offline when " + relayId + " disconnected.");
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
    }


    @Override
    public boolean isAgentOnline(String endpointId) {
        // Status queries are not served by this manager; each of these methods throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public AgentStatus getAgentStatus(String endpointId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getAgentEndpoints() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getOnlineAgentEndpoints() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getOfflineAgentEndpoints() {
        throw new UnsupportedOperationException();
    }

    private class AgentStatusTask implements AgentTaskBatcher.BatchedAgentTask {
        /**
         * The tasks are built only by agentStatusChanged.
         */
        private final String relayId; // might be null if it is a direct connection
        private final String endpointId;
        private final boolean online; // otherwise offline
        private final boolean collectProperties;
        private final boolean topologySync;

        private AgentStatusTask(String relayId, String endpointId, boolean online, boolean collectProperties, boolean topologySync) {
            this.relayId = relayId;
            this.endpointId = endpointId;
            this.online = online;
            this.collectProperties = collectProperties;
            this.topologySync = topologySync;
        }


        @Override
        public String toString() {
            return String.format("AgentStatusTask@%08x{endpointId=%s online=%s relayId=%s collectProperties=%s}",
                System.identityHashCode(this), endpointId, online, relayId, collectProperties);
        }


        /**
         * Equality uses only endpointId and online, matching hashCode, so tasks that differ only
         * in relay or flags are equal.
         */
        @Override
        public boolean equals(Object obj){
            if (obj instanceof AgentStatusTask) {
                AgentStatusTask rhs = (AgentStatusTask) obj;
                return endpointId.equals(rhs.endpointId) && online == rhs.online;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 13;
            hash = 31*hash + endpointId.hashCode();
            hash = 31*hash + Boolean.valueOf(online).hashCode();
            return hash;
        }


        @Override
        public void run(Agent agent, String serverWebUrl, UCDLicenseType licenseType, boolean validateAgentIp, boolean skipCollectPropertiesForExistingAgents) {

            // set the associated relay
            log.debug("Updating agent '"+endpointId+"' to " + (online ? "online" : "offline") + " from "
                    + (relayId == null ? "direct connection" :
                                        "relay '"+relayId+"' connected="+agent.isConnected()+" skip="+skipCollectPropertiesForExistingAgents+" collect="+collectProperties));

            AgentControlManager manager = AgentControlManager.getInstance();
            if (online) {
                // The relay id is replaced unless this is a topology sync for an agent in Comm2017
                // mode.
                if (!topologySync || !agent.isComm2017Mode()) {
                    agent.setRelayId(relayId);
                }
                // The agent goes straight to ONLINE when properties are not requested or are
                // skipped for existing agents, unless its name is still the placeholder
                // agent-<endpointId>. For endpoint abc, an agent named agent-abc always takes the
                // CONNECTING path and has its metadata requested.
                if ((!collectProperties || skipCollectPropertiesForExistingAgents)
                        && !agent.getName().equals("agent-" + endpointId)) {
                    agent.setAgentStatus(Agent.AgentStatus.ONLINE);
                    agent.setLastContact();
                }
                else {
                    agent.setAgentStatus(Agent.AgentStatus.CONNECTING);
                    manager.getAgentMetadata(agent, serverWebUrl, licenseType);
                }
            }

            // An offline event for an agent that is not currently connected does nothing, so
            // deletion happens only here and only for a connected agent.
            if (!this.online && agent.isConnected()) {
                manager.registerAgentOffline(agent);

                if (agentsForDeletion.contains(agent.getId())) {
                    agentsForDeletion.remove(agent.getId());
                    agentFactory.deleteAgent(agent);
                }
            }
        }


        @Override
        public String getEndpointId() {
            return endpointId;
        }


        @Override
        public boolean isOfflineTask() {
            // Offline tasks report true here.
            return !online;
        }
    }
}
