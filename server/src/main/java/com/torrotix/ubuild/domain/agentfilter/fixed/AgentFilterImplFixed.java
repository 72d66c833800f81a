/*
 * Returns a fixed set of agents and ignores the candidates passed in. The list is persisted as
 * agent handles in handleList, while the transient agents array caches the dereferenced agents.
 * initAgents rebuilds that cache lazily whenever it is null, including after deserialization. The
 * setters that change the handles either refresh the cache or reset it to null, and filter,
 * getName and the exporter all read agents through getAgents.
 */
package com.torrotix.ubuild.domain.agentfilter.fixed;

import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.persistent.Handle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@XMLSerializableElement(name="agent-filter")
public class AgentFilterImplFixed extends AgentFilter {
    private static final long serialVersionUID = 7006063080139182176L;

    @XMLNestedCollectionElement(
            name = "agents",
            collectionType = ArrayList.class,
            itemType = Handle.class,
            nestedName = "handle"
    )
    protected List<Handle> handleList = new ArrayList<Handle>();
    
    /**
     * The cache is kept in handleList order, and null means it must be rebuilt from the handles.
     */
    protected transient Agent[] agents;
    
    
    public AgentFilterImplFixed() {
        super();
    }
    
    public AgentFilterImplFixed(Agent agent) {
        super();
        this.agents = new Agent[] {agent};
        handleList.add(Handle.valueOf(agent));
    }
    
    public AgentFilterImplFixed(Agent[] agents) {
        super();
        this.agents = agents;
        for (Agent agent : agents) {
            handleList.add(Handle.valueOf(agent));
        }
    }
    
    public void setAgent(Handle agentHandle) {
        // Nothing is added once the list holds exactly one handle or already contains this one.
        // For example, with one handle present, a second distinct handle is ignored.
        if (handleList.size() == 1 || handleList.contains(agentHandle)) {
            return;
        }
        this.setDirty();
        // Dropping the cache makes the next getAgents call dereference the enlarged handle list.
        this.agents = null;
        handleList.add(agentHandle);
    }
    
    public void setAgent(Agent agent) {
        Handle agentHandle = Handle.valueOf(agent);
        setAgent(agentHandle);
    }
    
    protected void initAgents() {
        // Entries keep handle order and may be null when a handle does not dereference; filter and
        // the name methods check for this.
        if (this.agents == null && !handleList.isEmpty()) {
            Agent[] agentArray = new Agent[handleList.size()];
            for (int i = 0; i < handleList.size(); i++) {
                agentArray[i] = (Agent) handleList.get(i).dereference();
            }
            this.agents = agentArray;
        }
    }
    
    
    public void setAgents(Agent[] agents) {
        // Copies the caller's array so that later changes to it do not alter the cache.
        Agent[] agentArray = new Agent[agents.length];
        System.arraycopy(agents, 0, agentArray, 0, agents.length);
        
        List<Handle> agentHandleList = new ArrayList<Handle>();
        for (Agent agent : agents) {
            agentHandleList.add(Handle.valueOf(agent));
        }
        
        this.handleList = agentHandleList;
        this.agents = agentArray;
    }
    
    public void setAgents(Handle[] agentHandles) {
        this.handleList = new ArrayList<Handle>();
        Collections.addAll(handleList, agentHandles);
        // The cache is reset, so agents are resolved from these handles on the next access.
        this.agents = null;
    }
    
    /**
     * Returns a copy, or null when there are no handles and no cached array.
     */
    public Agent[] getAgents() {
        initAgents();
        Agent[] agentArray = null;
        if (this.agents != null) {
            agentArray = new Agent[agents.length];
            System.arraycopy(agents, 0, agentArray, 0, agentArray.length);
        }
        return agentArray;
    }
    
    public Agent[] filter(Agent[] input, Map<String, Object> context) {
        // The input is not consulted; the result is drawn only from the stored agents.
        List<Agent> resultList = new ArrayList<Agent>();
        List<Agent> agentList = new ArrayList<Agent>();
        
        // getAgents() returns null when no agents are defined
        Agent[] fixedAgents = getAgents();
        if (fixedAgents != null) {
            Collections.addAll(agentList, fixedAgents);
        }
        
        if (agentList.isEmpty()) {
            throw new IllegalStateException(
                    "No agent(s) defined on the fixed agent filter");
        }
        
        for (Agent agent : agentList) {
            // Unresolved, ignored, unconfigured and deleted agents are dropped. For example, agent
            // A (configured) and agent B (deleted) yield [A], while B alone raises the second
            // exception.
            if (agent == null || agent.isIgnored() || !agent.isConfigured() || agent.isDeleted()) {
                // the agent is either inactive or not configured
            }
            else {
                resultList.add(agent);
            }
        }
        
        if (resultList.isEmpty()) {
            throw new IllegalStateException(
                    "Agent(s) defined on the fixed agent filter are all either inactive or not configured.");
        }
        
        
        
        return resultList.toArray(new Agent[0]);
    }
    
    @Override
    public String getName() {
        // A stored non-empty name wins. Otherwise the label is derived from the handle count, for
        // example "Fixed - [none]", "Fixed - build1" or "Fixed - 3 agents".
        if (!StringUtils.isEmpty(this.name)) {
            return this.name;
        }
        
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append("Fixed - ");
        if (handleList.isEmpty()) {
            nameBuilder.append("[none]");
        }
        else if (handleList.size() == 1) {
            // When the single handle's agent does not dereference, the label ends with the text
            // "null".
            Agent agent = getAgents()[0];
            nameBuilder.append(agent == null ? null : agent.getName());
        }
        else {
            // ... multiple
            nameBuilder.append(handleList.size() + " agents");
        }
        return nameBuilder.toString();
    }
    
    public String getDetailedName() {
        StringBuilder sb = new StringBuilder("Fixed: ");
        boolean firstAgent = true;
        Agent[] detailedAgents = getAgents();
        // Example: agents A and B give "Fixed: A, B", and with no agents the result is just
        // "Fixed: ".
        for (Agent agent : (detailedAgents == null ? new Agent[0] : detailedAgents)) {
            String agentName = (agent == null) ? null : agent.getName();
            if (!firstAgent) {
                sb.append(", ");
            }
            sb.append(agentName);
            firstAgent = false;
        }
        return sb.toString();
    }
    
    public String toString() {
        String result = "AgentFilterImplFixed {";
        for (Handle agentHandle : handleList) {
            result += "\n  agentHandle { " + agentHandle.toString() + " }";
        }
        result += "\n}";
        return result;
    }
    
    public int hashCode() {
        int hash = 7;
        // Hashing only the distinct handles matches equals, which compares the two lists as sets.
        // For example, [h1, h2] and [h2, h1, h1] are equal and hash alike.
        for (Handle agentHandle : new HashSet<Handle>(handleList)) {
            hash += (agentHandle != null ? agentHandle.hashCode() : 0);
        }
        return hash;
    }
    
    public boolean equals(Object obj) {
        boolean result = false;
        if (AgentFilterImplFixed.class.isInstance(obj)) {
            AgentFilterImplFixed agentFilter = (AgentFilterImplFixed) obj;
            result = this.handleList.containsAll(agentFilter.handleList)
                    && agentFilter.handleList.containsAll(this.handleList);
        }
        return result;
    }

    public AgentFilterImplFixed duplicate() {
        // The copy gets its handles and name through copyCommonAttributes, and its cache stays
        // null until first use.
        AgentFilterImplFixed dupe = new AgentFilterImplFixed();
        copyCommonAttributes(dupe);
        return dupe;
    }
    
    @Override
    protected void copyCommonAttributes(AgentFilter target) {
        // The target must be an AgentFilterImplFixed. Its handles are replaced by this filter's
        // handles, and the base copies the name.
        AgentFilterImplFixed agentFilter = (AgentFilterImplFixed) target;
        agentFilter.handleList.clear();
        agentFilter.handleList.addAll(this.handleList);
        super.copyCommonAttributes(agentFilter);
    }
}
