/*
 * Queues agent upgrades by endpoint id on a bounded pool of daemon threads and tracks which
 * endpoints are queued and which are upgrading. upgradeAgent checks the AGENT_MANAGEMENT
 * permission and requires an endpoint and an online status. It then records the endpoint as queued
 * and submits an UpgradeRunnable that is given this service. startedUpgradingAgent moves an
 * endpoint from the queued set to the active set, and agentUpgradeComplete removes it from both.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.integration.origami.commons.util.ConcurrentHashSet;
import com.torrotix.integration.origami.commons.util.concurrent.Java6ThreadPoolExecutor;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AgentUpgradeServiceServer extends AgentUpgradeService {
    static final Logger log = Logger.getLogger(AgentUpgradeServiceServer.class);
    /**
     * Sets both the core and the maximum pool size through Integer.getInteger; the default is 5.
     */
    private static final String MAX_CONCURRENT_UPGRADES_PROPERTY = "com.torrotix.ubuild.services.agent.AgentUpgradeService.maxConcurrentUpgrades";
    private final Java6ThreadPoolExecutor threadPool;
    private final Set<String> queuedUpgradeSet = new ConcurrentHashSet<String>();
    private final Set<String> activeUpgradeSet = new ConcurrentHashSet<String>();
    /**
     * Read and written only through isRunning and setRunning, which are called from the
     * synchronized start and shutdown methods.
     */
    private boolean running;
    
    /**
     * Constructor.
     */
    public AgentUpgradeServiceServer() {
        // The pool is configured like the restart pool: a fixed thread count, an unbounded queue
        // and idle threads that end after 10 seconds.
        threadPool = new Java6ThreadPoolExecutor(
            /* corePoolSize */
                Integer.getInteger(MAX_CONCURRENT_UPGRADES_PROPERTY, 5),
            /* maximumPoolSize */
                Integer.getInteger(MAX_CONCURRENT_UPGRADES_PROPERTY, 5),
            /* keepAliveTime */
                10, TimeUnit.SECONDS,
            /* workQueue */
                new LinkedBlockingQueue<Runnable>(),
            /* threadFactory */
                new NamedThreadFactory("AgentUpgradeThread", NamedThreadFactory.ThreadMode.DAEMON));
        threadPool.allowCoreThreadTimeOut(true);
        
        start();
    }
    
    /**
     * @see AgentUpgradeService#upgradeAgents
     */
    @Override
    public void upgradeAgents(List<Agent> agentList) throws Exception {
        // add the agent to a list of agents to be upgraded
        for (Agent agent : agentList) {
            // Only a failed permission check or a null agent can throw out of upgradeAgent, and
            // either one stops this loop. Other failures are logged for that agent, and the loop
            // moves on to the next one.
            upgradeAgent(agent);
        }
    }
    
    /**
     * @see AgentUpgradeService
     */
    @Override
    public void upgradeAgent(Agent agent) {
        Authority.getInstance().assertPermission(UBuildAction.AGENT_MANAGEMENT);
        
        // The permission is checked before this null check, so a caller without permission fails
        // on the permission check even when the agent is null.
        if (agent == null) {
            throw new IllegalArgumentException("Agent to upgrade is required.");
        }
        
        String endpoint = agent.getEndpointId();
        if (endpoint != null) {
            AgentManager agentManager;
            AgentStatus status;
            try {
                agentManager = AgentManager.getInstance();
                status = agentManager.getAgentStatus(endpoint);
                
                // if the agent is up to date, then don't put it on the queue
                if (status.isSameVersion()) {
                    log.info("Agent " + agent.getName() + " had a version " + status.getVersion()
                        + " which matches the current available version so it will not be upgraded.");
                    return;
                }
                
                if (status.isOnline()) {
                    // added is false when the endpoint is already queued. The rollback below then
                    // leaves that earlier entry in place instead of removing it.
                    boolean added = queuedUpgradeSet.add(endpoint);
                    log.info("Agent " + agent.getName() + " (" + endpoint + ") added to the upgrade queue");
                    try {
                        threadPool.execute(new UpgradeRunnable(agent, this));
                    } catch (RuntimeException e) {
                        if (added) {
                            queuedUpgradeSet.remove(endpoint);
                        }
                        // The rethrown exception is caught by the catch at the end of this block,
                        // which logs it and returns, so the caller of upgradeAgent does not see
                        // it.
                        throw e;
                    }
                } else {
                    log.info("Agent upgrade failure. Agent " + agent.getName() + " is not online.");
                    return;
                }
            }
            catch (Exception e) {
                log.error("Agent upgrade failure. Error looking up status of agent: " + agent, e);
                return;
            }
        }
        else {
            log.info("Agent upgrade failure. Could not locate endpoint for agent "
                + agent.getName());
        }
    }
    
    @Override
    public void agentUpgradeComplete(String endpointId) {
        // Both removals run as separate statements, so an endpoint is cleared from both sets. The
        // log line is written only if the endpoint was tracked, so unknown ids pass silently.
        boolean wasQueued = queuedUpgradeSet.remove(endpointId);
        boolean wasUpgrading = activeUpgradeSet.remove(endpointId);
        if (wasQueued || wasUpgrading) {
            log.info("Agent (" + endpointId +") completed the upgrade process.");
        }
    }
    
    @Override
    public boolean isUpgrading() {
        // True only while a worker is running an upgrade; endpoints waiting in the pool queue do
        // not count.
        return threadPool.getActiveCount() > 0;
    }
    
    @Override
    public List<String> getEndpointIdsBeingUpgraded() {
        // Copies the set into a new list, so callers receive a snapshot that later upgrades do not
        // change.
        return new ArrayList<String>(activeUpgradeSet);
    }

    @Override
    public List<String> getEndpointIdsQueuedForUpgrade() {
        return new ArrayList<String>(queuedUpgradeSet);
    }

    @Override
    public synchronized void start() {
        if (!isRunning()) {
            setRunning(true);
        }
    }
    
    @Override
    public synchronized void shutdown() {
        if (isRunning()) {
            // shutdownNow interrupts running upgrade threads and drops the tasks that are still
            // queued in the pool.
            threadPool.shutdownNow();
            setRunning(false);
        }
    }
    
    protected void setRunning(boolean running) {
        this.running = running;
    }
    
    protected boolean isRunning() {
        return running;
    }
    
    /**
     * Moves the endpoint from the upgrade queue to the active upgrades.
     * @param endpointId
     */
    void startedUpgradingAgent(String endpointId) {
        // The removal comes before the add, so a concurrent reader can briefly see the endpoint in
        // neither set, but never in both.
        queuedUpgradeSet.remove(endpointId);
        activeUpgradeSet.add(endpointId);
    }
}
