package com.torrotix.air.agent.upgrade;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Empties the agent's plug-in cache (var/plugins under the agent home), so plug-ins are fetched
 * again for the new binaries.
 */
public class PluginRemovalUpgrade implements AgentUpgrade {

    private static final Logger log = Logger.getLogger(PluginRemovalUpgrade.class);

    @Override
    public boolean upgrade(String curVersion, Properties props) throws Exception {
        File pluginDir = new File(props.getProperty("locked/agent.home"), "var/plugins");
        if (pluginDir.isDirectory()) {
            log.info("Removing cached plug-ins from " + pluginDir);
            FileUtils.cleanDirectory(pluginDir);
        }
        return false;
    }
}
