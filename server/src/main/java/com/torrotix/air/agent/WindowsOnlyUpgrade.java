/*
 * Decorates another upgrade so it is applied only on Windows, judged by the os.name system
 * property.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;

import java.util.Properties;

/**
 * Applies another upgrade only when the agent runs on Windows.
 */
class WindowsOnlyUpgrade implements AgentUpgrade {

    private final AgentUpgrade upgrade;

    WindowsOnlyUpgrade(AgentUpgrade upgrade) {
        this.upgrade = upgrade;
    }

    @Override
    public boolean upgrade(String curVersion, Properties props) throws Exception {
        // The && short-circuits, so on any other system the wrapped upgrade is never called and
        // false (no restart needed) is returned.
        return System.getProperty("os.name").startsWith("Windows") && upgrade.upgrade(curVersion, props);
    }
}
