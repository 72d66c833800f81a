/*
 * Message extending AgentMessage that carries one string, upgradeJarUrl, stored and returned
 * unchanged with no validation.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

public class AgentUpgradeMessage extends AgentMessage {
    
    private String upgradeJarUrl;
    
    public String getUpgradeJarUrl() {
        return upgradeJarUrl;
    }

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }

}
