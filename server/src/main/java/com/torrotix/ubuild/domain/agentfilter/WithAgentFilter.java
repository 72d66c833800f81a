/*
 * Lets an object expose one agent filter through a getter and a setter.
 */
package com.torrotix.ubuild.domain.agentfilter;

public interface WithAgentFilter {
    public void setAgentFilter(AgentFilter filter);
    public AgentFilter getAgentFilter();
}
