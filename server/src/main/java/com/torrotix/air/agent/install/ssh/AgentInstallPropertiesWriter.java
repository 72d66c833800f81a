/*
 * Turns an agent install settings object into a .properties file. It puts each fixed setting under
 * its key from AgentInstallPropertyConstants, then adds every entry of the object's extra property
 * map. It creates the parent directories and stores the set to the given file, writing null values
 * as empty strings.
 */
package com.torrotix.air.agent.install.ssh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * This class writes .properties files for agent installs
 */
public class AgentInstallPropertiesWriter {
    
    public void writeToPropertiesFile(AgentInstallProperties installProps, File file) 
    throws IOException {
        // The mkdirs result is ignored; if the directory cannot be made, opening the stream below
        // fails with an IOException.
        file.getParentFile().mkdirs();
        Properties outputProps = new Properties();
        setProperty(outputProps, AgentInstallPropertyConstants.AGENT_NAME, installProps.getAgentName());
        setProperty(outputProps, AgentInstallPropertyConstants.INSTALL_DIR, installProps.getInstallDir());
        setProperty(outputProps, AgentInstallPropertyConstants.JAVA_HOME, installProps.getJavaHome());
        setProperty(outputProps, AgentInstallPropertyConstants.MUTUAL_AUTH, String.valueOf(installProps.isUsingMutualAuth())); 
        setProperty(outputProps, AgentInstallPropertyConstants.PROXY_HOST, installProps.getProxyHost());
        setProperty(outputProps, AgentInstallPropertyConstants.PROXY_PORT, installProps.getProxyPort());
        setProperty(outputProps, AgentInstallPropertyConstants.SERVER_HOST, installProps.getJmsHost());
        setProperty(outputProps, AgentInstallPropertyConstants.SERVER_PORT, String.valueOf(installProps.getJmsPort()));
        
        // A missing agent ID leaves its key out entirely, while other null settings become empty
        // strings.
        if(installProps.getAgentId() != null) {
            setProperty(outputProps, AgentInstallPropertyConstants.AGENT_ID, installProps.getAgentId());
        }
        
        // Extra entries are set after the fixed ones, so an entry whose key matches a constant
        // replaces that value.
        for(Map.Entry<String, String> ent : installProps.getProperties().entrySet()) {
            setProperty(outputProps, ent.getKey(), ent.getValue());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // With a null comment, store writes only its timestamp line before the pairs.
            outputProps.store(out, null);
        }
    }

    /**
     * Properties rejects null values, so both overloads store null as an empty value.
     */
    private void setProperty(Properties props, String prop, Integer value) {
        props.setProperty(prop, (value == null) ? "" : String.valueOf(value));
    }
    
    private void setProperty(Properties props, String prop, String value) {
        props.setProperty(prop, (value == null) ? "" : value);
    }
}
