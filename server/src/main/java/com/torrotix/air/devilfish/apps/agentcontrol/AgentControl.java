/*
 * Operations an agent host supplies to AgentControlServer: version lookup, shutdown, restart and
 * upgrade.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

public interface AgentControl {

    public String getVersion();

    public void shutdown();
    
    public void restart();
    
    public void upgrade();
}
