package com.torrotix.ubuild.services.agent;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.integration.origami.commons.util.atomicstate.AtomicState;
import com.torrotix.integration.origami.commons.util.atomicstate.PostUpdateAction;
import com.torrotix.integration.origami.commons.util.atomicstate.StateUpdate;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.main.UBuildAgentVersion;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Collects the information sent back by an agent and, once all of it has
 * arrived, stores it on the agent and marks the agent online.
 */
class AgentInformationCallback {

    private static final Logger log = Logger.getLogger(AgentInformationCallback.class);

    private final AtomicState<EndpointState> endpointState;
    private final String endpointId;

    // Need two updates
    private final AtomicInteger counter = new AtomicInteger(2);

    private String name;
    private String version;
    private String workDir;
    private Map<String, String> properties = new HashMap<String, String>();
    private Map<String, String> systemProperties = new HashMap<String, String>();
    private Map<String, String> environment = new HashMap<String, String>();

    /**
     * @param state     The EndpointState (used for updating the agent statuses)
     * @param endpoint  The endpoint for agent metadata
     */
    AgentInformationCallback(AtomicState<EndpointState> state, String endpoint) {
        this.endpointState = state;
        this.endpointId = endpoint;
    }

    /**
     * Set the name, version, and work dir from the callback.
     */
    synchronized void setVersionInformation(String name, String agentVersion, String workDirectory) {
        this.name = name;
        this.version = agentVersion;
        this.workDir = workDirectory;

        // The counter starts at 2, one for each setter. Whichever of the two calls arrives second
        // brings it to 0 and runs update(), so the metadata is written only once both parts are
        // in, in either order. A third call would take it to -1, and update() would not run again.
        if (counter.decrementAndGet() == 0) {
            update();
        }
    }

    /**
     * Set the properties and environment from the callback.
     */
    synchronized void setPropertiesInformation(Map<String, String> props, Map<String, String> syspropsMap,
            Map<String, String> environmentVars) {
        // Null maps are skipped, leaving that part empty. Values are merged into the existing maps
        // rather than replacing them.
        if (props != null) {
            this.properties.putAll(props);
        }
        if (syspropsMap != null) {
            this.systemProperties.putAll(syspropsMap);
        }
        if (environmentVars != null) {
            this.environment.putAll(environmentVars);
        }

        // This is the same countdown as in setVersionInformation. Either setter may be the one
        // that triggers update().
        if (counter.decrementAndGet() == 0) {
            update();
        }
    }

    /**
     * Add the returned metadata to the agent and mark it online.
     */
    private synchronized void update() {
        log.trace("Updating agent " + endpointId + " with name, version, properties and environment");
        log.trace("Got name " + name + ", version " + version);
        log.trace("Got " + properties.size() + " properties");
        log.trace("Got " + systemProperties.size() + " system properties");
        log.trace("Got " + environment.size() + " env vars");
        UnitOfWork uow = null;
        // Any failure, including the rethrown database error below, is only logged by the catch at
        // the end. Because updateAgentToOnline() comes after the commit, a failure leaves the
        // in-memory status not online.
        try {
            try {
                uow = UnitOfWork.createSystemUnitOfWork();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(
                        "Error loading the agent from the database for endpoint " + endpointId, e);
            }

            // get the agent from the database
            Agent agent = AgentFactory.getInstance().restoreByEndpointId(endpointId);

            // An endpoint with no stored agent gets a new record under the reported name before
            // its properties are applied.
            if (agent == null) {
                agent = new Agent(name, endpointId);
                agent.store();
            }

            agent.setName(name);
            agent.setLastOnlineTime(System.currentTimeMillis());
            // set properties, don't overwrite server-set values
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String propName = entry.getKey();
                if (!agent.hasPropertyValue(propName)
                        || !agent.getPropertyValue(propName).isServerOverride()) {
                    agent.setPropertyValue(propName, entry.getValue(), false, false);
                }
            }
            for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
                // System properties are stored under a sys/ prefix, e.g. java.version becomes
                // sys/java.version. This keeps them apart from plain properties with the same
                // name.
                String propName = "sys/" + entry.getKey();
                if (!agent.hasPropertyValue(propName)
                        || !agent.getPropertyValue(propName).isServerOverride()) {
                    agent.setPropertyValue(propName, entry.getValue(), false, false);
                }
            }

            // check for removal of environment variables
            for (String envVarName : agent.getEnvironmentArray()) {
                // Names from getEnvironmentArray are full property names carrying the env/ prefix.
                // Stripping it gives the name the agent reports, e.g. env/PATH becomes PATH. A
                // variable the agent no longer reports is removed unless the server set it.
                String varName = envVarName.substring("env/".length());
                if (!agent.getPropertyValue(envVarName).isServerOverride()
                        && !environment.containsKey(varName)) {
                    agent.removePropertyValue(envVarName);
                }
            }
            // set environment values, don't overwrite server-set values
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                String propName = "env/" + entry.getKey();
                if (!agent.hasPropertyValue(propName)
                        || !agent.getPropertyValue(propName).isServerOverride()) {
                    agent.setPropertyValue(propName, entry.getValue(), false, false);
                }
            }

            // Commit before the in-memory status turns online, so a failed commit leaves the
            // status unchanged.
            uow.commit();

            updateAgentToOnline();
        }
        catch (Throwable e) {
            log.error("Error updating agent to online: " + endpointId, e);
        }
        finally {
            // uow stays null if creating it failed, so only a unit of work that was opened gets
            // closed.
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Creates an agent status change event with the old state and new state and
     * sends it to the event service.
     *
     * @param endpoint   the endpoint
     * @param oldStatus  the old status
     * @param newStatus  the new status
     */
    private void sendAgentStatusChangeEvent(String endpoint, AgentStatus oldStatus,
            AgentStatus newStatus) {
        // A null endpoint sends no event.
        if (endpoint != null) {
            AgentStatusChangeEvent event = new AgentStatusChangeEvent(endpoint, oldStatus, newStatus);
            EventService.getInstance().sendEvent(event);
        }
    }

    /**
     * Updates the specified agent to online. If a status does not previously
     * exist for the agent, a new AgentStatus will be created (and later associated
     * with that agent).
     */
    private void updateAgentToOnline() {
        try {
            // update the in-memory state
            endpointState.update(new StateUpdate<EndpointState>() {
                @Override
                public EndpointState newVersion(EndpointState oldState) throws Exception {
                    EndpointState newState = oldState;

                    // see if the specified agent has a previous status
                    AgentStatus status = newState.getAgentStatus(endpointId);
                    // The previous status is captured before any change so the event can report
                    // it. It is null for an endpoint seen for the first time.
                    final AgentStatus oldStatus = status;

                    if (status == null) {
                        status = new AgentStatus(endpointId);
                        newState = newState.withAgentStatus(endpointId, status);
                    }

                    boolean sendStatusChange = false;

                    // set the agent to online in the status
                    if (!status.isOnline()) {
                        sendStatusChange = true;
                    }
                    status = status.withVersion(version);
                    status = status.withOnline(true);
                    newState = newState.withAgentStatus(endpointId, status);

                    // The event fires only when the agent was not already online, so repeat calls
                    // for an online agent send nothing.
                    if (sendStatusChange) {
                        final AgentStatus finalStatus = status;
                        AtomicState.addPostUpdateAction(new PostUpdateAction() {
                            @Override
                            public void execute() {
                                sendAgentStatusChangeEvent(endpointId, oldStatus, finalStatus);
                            }
                        });
                    }

                    // The lock manager is notified on every update, even when the agent was
                    // already online. A null lock manager is skipped.
                    LockManager lockManager = LockManagerService.getLockManager();
                    if (lockManager != null) {
                        lockManager.notifyNewResourcesAvailable();
                    }

                    // An acceptable version clears any mismatch entry. An unacceptable one is
                    // recorded only for configured, non-ignored agents, so ignored or unconfigured
                    // agents never enter the mismatch set from here.
                    if (UBuildAgentVersion.getInstance().isAgentVersionAcceptable(version)) {
                        newState = newState.withoutVersionMismatchedAgent(endpointId);
                    }
                    else if (status.isConfigured() && !status.isIgnored()) {
                        newState = newState.withVersionMismatchedAgent(endpointId, status);
                    }

                    log.debug("Setting agent " + endpointId + " status: " + status);
                    return newState;
                }
            });
        }
        finally {
            // This runs in finally, so the upgrade service is told even when the state update
            // throws. It is not reached when update() failed before calling this method.
            AgentUpgradeService upgradeService = AgentUpgradeService.getInstance();
            upgradeService.agentUpgradeComplete(endpointId);
        }
    }
}
