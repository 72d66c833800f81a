/*
 * A pool whose members are an explicit persistent set of Agent objects. Adding and removing mark
 * the pool dirty only when the set actually changes, and removal also needs the AGENT_POOL_EDIT
 * permission, otherwise it does nothing. preStore records whether the set holds inserted entries,
 * and postStore uses that flag to tell the lock manager that new resources are available.
 */
package com.torrotix.ubuild.domain.agentpool;

import com.torrotix.commons.locking.LockManager;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class FixedAgentPool extends AgentPool {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -3589260988714167223L;
    
    /**
     * Agents belonging to this pool
     */
    protected PersistentSet<Agent> agentSet = new PersistentHashSet<Agent>();
    
    /**
     * Set by preStore and cleared by postStore, so it carries the inserted-agents check across a
     * single store.
     */
    private boolean hadAgentAdded = false;
    
    /**
     * Constructor
     */
    protected FixedAgentPool() {
        // intentionally empty
    }
    
    /**
     * Constructor
     */
    public FixedAgentPool(String name) {
        super(name);
    }
    
    /**
     * Adds agent to pool if pool doesn't already contain the agent.
     * @param agent
     */
    public void addAgent(Agent agent) {
        Validate.notNull(agent, "Can not add null agent to a fixed agent pool");
        // A duplicate agent is ignored and leaves the pool clean.
        if (!containsAgent(agent)) {
            setDirty();
            this.agentSet.add(agent);
        }
    }
    
    public void removeAgent(Agent agent) {
        // Without the permission the call returns silently, with no exception and no change, even
        // for a null agent.
        if (Authority.getInstance().hasPermission(UBuildAction.AGENT_POOL_EDIT)) {
            Validate.notNull(agent, "Can not remove null agent from a fixed agent pool");
            if (containsAgent(agent)) {
                setDirty();
                this.agentSet.remove(agent);
            }
        }
    }
    
    public void removeAllAgents() {
        if (!agentSet.isEmpty()) {
            setDirty();
            agentSet.clear();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAgent(Agent agent) {
        return this.agentSet.contains(agent);
    }
    
    @Override
    public List<String> getAgentList() {
        // Endpoint ids in the set's iteration order; an empty set gives an empty list.
        List<String> result = new ArrayList<>();
        for (Agent agent : agentSet) {
            result.add(agent.getEndpointId());
        }
        return result;
    }

    public List<Long> getAgentIdList() {
        List<Long> result = new ArrayList<>();
        for (Agent agent : agentSet) {
            result.add(agent.getId());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preStore() {
        // Only inserts count, so a store that only removes agents does not notify the lock
        // manager.
        hadAgentAdded = agentSet != null && agentSet.getInsertedSet().size() > 0;
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public void postStore() { 
        // If agents were added, notify the lock manager that new resources are available.
        if (hadAgentAdded) {
            LockManager lockManager = LockManagerService.getLockManager();
            // With no lock manager there is nothing to notify, but the flag is still cleared.
            if (lockManager != null) {
                lockManager.notifyNewResourcesAvailable();
            }
            
            hadAgentAdded = false;
        }
    }
}
