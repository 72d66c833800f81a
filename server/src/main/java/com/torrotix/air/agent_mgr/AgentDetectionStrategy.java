/*
 * Detector contract: bind a manager, then start and stop detection.
 */
package com.torrotix.air.agent_mgr;

public interface AgentDetectionStrategy {
    public void setAgentManager(AgentManager agentManager);
    public void start() throws Exception;
    public void stop();
}
