package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;

/**
 * The Rule interface.
 */
@XMLSerializableElement(name="rule")
public interface Rule {

    /**
     * @param agent the agent to match
     * @return boolean if the rule condition was successful for the agent.
     */
    boolean isMet(Agent agent);
}
