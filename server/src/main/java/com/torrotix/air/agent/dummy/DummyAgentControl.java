/*
 * Reports the fixed agent version given at construction; shutdown, upgrade and restart requests
 * are accepted and do nothing.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentControl;

public class DummyAgentControl implements AgentControl {
    private String version;

    DummyAgentControl(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public void shutdown() {}

    public void upgrade() {}

    public void restart() {}
}
