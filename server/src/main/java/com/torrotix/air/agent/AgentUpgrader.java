/*
 * Brings stored agent settings up to date when the recorded agent version differs from the binary
 * version. Callers register upgrade steps with `addUpgrade` first. `upgrade` then runs the steps
 * in registration order, giving each the old version and the shared properties, and finally
 * records the binary version.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AgentUpgrader {

    private static final Logger log = Logger.getLogger(
            AgentUpgrader.class);

    private List<AgentUpgrade> upgrades;

    private String agentVersion;
    private String binaryVersion;
    private Properties props;
    private AgentVersion version;

    public AgentUpgrader(
            String agentVersion,
            String binaryVersion,
            Properties props,
            AgentVersion version) {
        super();
        this.agentVersion = agentVersion;
        this.binaryVersion = binaryVersion;
        this.props = props;
        this.version = version;
        upgrades = new ArrayList<AgentUpgrade>();
    }

    public boolean upgrade() throws Exception {

        // True if any step returned true. `|=` does not short-circuit, so every step runs. Equal
        // versions run nothing and return false.
        boolean result = false;

        if (!agentVersion.equals(binaryVersion)) {
            log.info("Upgrading agent from " + agentVersion + " to " + binaryVersion);
            for (AgentUpgrade runner : upgrades) {
                result |= runner.upgrade(agentVersion, props);
            }
            // Recorded even when every step returned false. It is skipped only if a step throws.
            version.setVersion(binaryVersion);
        }

        return result;
    }

    public void addUpgrade(AgentUpgrade upgrade) {
        upgrades.add(upgrade);
    }
}
