/*
 * Runs one agent's upgrade on a worker thread. It tags the thread name with the agent, tells the
 * upgrade service the upgrade has started, and asks AgentControl to upgrade the agent inside a
 * system unit of work. If starting fails at either level, the service is told the upgrade is
 * complete, and the thread's original name is restored whatever happens.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.persistence.UnitOfWork;

class UpgradeRunnable implements Runnable {
    private final Agent agent;
    private final AgentUpgradeServiceServer agentUpgradeServiceServer;
    
    
    UpgradeRunnable(Agent agent, AgentUpgradeServiceServer agentUpgradeServiceServer) {
        this.agent = agent;
        this.agentUpgradeServiceServer = agentUpgradeServiceServer;
    }
    
    
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            thread.setName(threadName + ": " + agent.getName() + " (endpoint=" + agent.getEndpointId() + ")");
            agentUpgradeServiceServer.startedUpgradingAgent(agent.getEndpointId());
            try {
                // Opens the unit of work that the finally below closes through
                // UnitOfWork.getCurrent().
                UnitOfWork.createSystemUnitOfWork();
                try {
                    AgentControl agentControl = new AgentControl(agent.getEndpointId());
                    agentControl.upgradeAgent();
                }
                catch (Exception e) {
                    AgentUpgradeServiceServer.log.error("Error starting agent upgrade: " + e.getMessage(), e);
                    agentUpgradeServiceServer.agentUpgradeComplete(agent.getEndpointId());
                }
                finally {
                    UnitOfWork.getCurrent().close();
                }
            }
            catch (Exception e) {
                // Catches failures outside the inner block, such as creating or closing the unit
                // of work, and also reports completion.
                AgentUpgradeServiceServer.log.error(e);
                agentUpgradeServiceServer.agentUpgradeComplete(agent.getEndpointId());
            }
        }
        finally {
            thread.setName(threadName);
        }
    }
}
