/*
 * An agent pool whose members are not stored but worked out from rules. Each instance owns a root
 * GroupRule created with OR logic. Its agent list comes from DynamicAgentPoolService when that
 * service has an entry for the pool, and otherwise from a fresh DynamicAgentPoolProcessor lookup.
 * Membership checks compare endpoint ids against that list, and each postStore sends a
 * DynamicAgentPoolChangeEvent.
 */
package com.torrotix.ubuild.domain.agentpool;

import com.torrotix.air.services.event.EventService;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentpool.rule.group.GroupRule;
import com.torrotix.ubuild.domain.agentpool.rule.group.LogicEnum;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.main.server.EventServiceFactory;
import com.torrotix.ubuild.services.agentpool.DynamicAgentPoolProcessor;
import com.torrotix.ubuild.services.agentpool.DynamicAgentPoolService;
import com.torrotix.ubuild.services.agentpool.events.DynamicAgentPoolChangeEvent;

import java.util.List;

import org.apache.log4j.Logger;

public class DynamicAgentPool extends AgentPool {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(DynamicAgentPool.class);
    
    protected GroupRule group = null;
    
    /**
     * Constructor
     */
    public DynamicAgentPool() {
        // The root group starts with OR logic and is owned by this pool, and the inherited dynamic
        // flag marks the pool as rule-based; both constructors repeat these three steps.
        this.group = new GroupRule(LogicEnum.OR);
        group.setOwner(this);
        this.dynamic = true;
    }
    
    public DynamicAgentPool(String name) {
        super(name);
        this.group = new GroupRule(LogicEnum.OR);
        group.setOwner(this);
        this.dynamic = true;
    }
    
    public GroupRule getGroup() {
        return group;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAgent(Agent agent) {
        // Compares by endpoint id, not by Agent object, so each call fetches or rebuilds the full
        // list; a null agent throws here.
        return getAgentList().contains(agent.getEndpointId());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAgentList() {
        // Get the current list of agents from the DynamicAgentPoolService if the pool
        //  already has an entry
        List<String> endpointIdList = DynamicAgentPoolService.getInstance().getAgentList(this);
        
        // Null means the service has no entry for this pool; an empty list is returned as it is
        // and does not fall through to the processor.
        if (endpointIdList == null) {
            // If there is no current entry for this dynamic agent pool, access the
            //  DynamicAgentPoolProcessor directly to get the list.
            try {
                endpointIdList = new DynamicAgentPoolProcessor().findAgentEndpointsInPool(this);
            }
            catch (PersistenceException e) {
                // Wrapped in an unchecked exception because this method declares no checked
                // exception.
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
        
        return endpointIdList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preStore() {
        // Has nothing to capture before a store.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postStore() { 
        // Send an event announcing that this pool changed
        try {
            // Any failure in getting the service, building the event or sending it is logged
            // without the exception and does not fail the store.
            EventService eventService = EventServiceFactory.getInstance().getEventService();
            DynamicAgentPoolChangeEvent poolChangeEvent = new DynamicAgentPoolChangeEvent(this);
            eventService.sendEvent(poolChangeEvent);
        }
        catch (Exception e) {
            log.error("Error creating and sending the agent pool change event");
        }
    }

}
