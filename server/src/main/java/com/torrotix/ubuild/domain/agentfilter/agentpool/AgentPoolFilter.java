/*
 * Accepts only the agents whose endpoint id appears in a chosen agent pool's agent list. The pool
 * is held as a Handle and dereferenced on each getAgentPool call, so filtering and the display
 * name follow the pool's current state. setAgentPool marks the object dirty only when the handle
 * actually changes.
 */
package com.torrotix.ubuild.domain.agentfilter.agentpool;

import com.mchange.v2.lang.ObjectUtils;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.persistent.Handle;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@XMLSerializableElement(name = "agent-filter")
public class AgentPoolFilter extends AgentFilter
implements Serializable {
    private static final long serialVersionUID = -6630880618058990193L;

    private static final Logger log = Logger.getLogger(AgentPoolFilter.class.getName());

    /**
     * Null until a pool is set, and while it is null, filter throws and getName falls back to the
     * stored name.
     */
    @XMLBasicElement(name = "handle")
    protected Handle agentPoolHandle;
    
    
    public AgentPoolFilter() {
        super();
        this.agentPoolHandle = null;
    }

    public AgentPoolFilter(AgentPool agentPool) {
        super();
        this.agentPoolHandle = null;
        setAgentPool(agentPool);
    }
    
    @Override
    public String getName() {
        // Priority is the pool's name, then the stored name, then the literal "Agent Pool". For
        // example, a filter named "Build" whose handle does not dereference returns "Build".
        String name = "Agent Pool";
        AgentPool agentPool = getAgentPool();
        if (agentPool != null) {
            name = agentPool.getName();
        }
        else if (this.name != null) {
            name = this.name;
        }
        return name;
    }
    
    public AgentPool getAgentPool() {
        AgentPool agentPool = null;
        if (agentPoolHandle != null) {
            agentPool = (AgentPool) agentPoolHandle.dereference();
        }
        return agentPool;
    }
    
    public void setAgentPool(AgentPool agentPool) {
        Check.nonNull(agentPool, "agent pool");
        // Handles are compared rather than pools, so setting the same pool again leaves the dirty
        // flag untouched.
        if (!ObjectUtils.eqOrBothNull(this.agentPoolHandle, Handle.valueOf(agentPool))) {
            setDirty();
            this.agentPoolHandle = Handle.valueOf(agentPool);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Agent[] filter(Agent[] agentsToFilter, Map<String, Object> context) {
        Agent[] result = null;
        Set<Agent> resultSet = new HashSet<Agent>();

        List<String> agentEndpointIds = null;
        AgentPool agentPool = getAgentPool();
        if (agentPool == null) {
            throw new IllegalArgumentException("No agent pool was chosen.");
        }
        log.debug("Filtering agents from agent pool " + agentPool.getName());
        agentEndpointIds = agentPool.getAgentList();

        // Each input agent is matched against every id in the pool list. The HashSet drops agents
        // repeated in the input, and the result order is not the input order. Example: input
        // A(e1), B(e2), A with pool list [e1] gives [A].
        for (Agent agentToFilter : agentsToFilter) {
            for (String endpointId : agentEndpointIds) {
                if (endpointId.equals(agentToFilter.getEndpointId())) {
                    log.debug("Accepting agent " + agentToFilter.getName());
                    resultSet.add(agentToFilter);
                }
            }
        }
        result = resultSet.toArray(new Agent[0]);
 
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        String result = "AgentPoolFilter using "
                + getName();
        return result;
    }
    
    @Override
    public AgentPoolFilter duplicate() {
        AgentPoolFilter dupe = new AgentPoolFilter();
        // The copy shares the same handle, so both filters resolve to the same pool.
        dupe.agentPoolHandle = this.agentPoolHandle;
        copyCommonAttributes(dupe);
        return dupe;
    }
}
