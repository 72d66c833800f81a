/*
 * Passes every agent through unchanged and returns the very array it was given.
 */
package com.torrotix.ubuild.domain.agentfilter.any;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;

import java.util.Map;

@XMLSerializableElement(name="agent-filter")
@Deprecated
public class AgentFilterImplAny extends AgentFilter {
    private static final long serialVersionUID = 7006063080139182176L;

    
    
    public AgentFilterImplAny() {
        super();
    }
    
    @Override
    public String getName() {
        // An unset or empty name displays as "Any".
        return (name == null) ? "Any" : name;
    }

    public Agent[] filter(Agent[] agentsToFilter, Map<String, Object> context) {
        return agentsToFilter;
    }
    
    public String toString() {
        return "AgentFilterImplAny {\n}";
    }

    public AgentFilterImplAny duplicate() {
        // Only the name is copied, since this filter holds no other state.
        AgentFilterImplAny dupe = new AgentFilterImplAny();
        copyCommonAttributes(dupe);
        return dupe;
    }
    
}
