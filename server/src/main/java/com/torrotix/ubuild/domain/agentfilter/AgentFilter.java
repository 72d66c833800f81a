/*
 * Defines the common base for agent filters, which narrow an array of agents to the ones a filter
 * accepts. Subclasses supply the two-argument filter and duplicate. The shared name field is
 * serialized as the "name" element and is copied to duplicates through copyCommonAttributes.
 */
package com.torrotix.ubuild.domain.agentfilter;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;
import java.util.Map;

@XMLSerializableElement(name="agent-filter")
public abstract class AgentFilter extends AbstractPersistentDependent
implements Serializable {
    private static final long serialVersionUID = 1L;

    @XMLBasicElement(name="name")
    protected String name = null;

    public AgentFilter() {
        super();
    }

    public void setName(String name) {
        // An empty string is stored as null, so the getName fallbacks in subclasses treat it as
        // unset.
        this.name = ("".equals(name)) ? null : name;
    }

    public String getName() {
        return name;
    }

    public Agent[] filter(Agent[] agentsToFilter) {
        return filter(agentsToFilter, null);
    }

    public abstract Agent[] filter(Agent[] agentsToFilter, Map<String, Object> context);

    public abstract AgentFilter duplicate();

    protected void copyCommonAttributes(AgentFilter target) {
        target.setName(getName());
    }
}
