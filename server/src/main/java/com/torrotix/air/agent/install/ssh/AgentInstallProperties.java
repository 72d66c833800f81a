/*
 * Holds the settings for installing an agent on a remote machine as a mutable bean with a getter
 * and setter per field, plus a map of extra properties.
 */
package com.torrotix.air.agent.install.ssh;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of an agent to be installed on a remote machine.
 */
public class AgentInstallProperties {
    /**
     * The String fields start as null and usingMutualAuth as false until set.
     */
    private String agentName;
    private String agentId;
    private String installDir;
    private String javaHome;
    private boolean usingMutualAuth;
    private String proxyHost;
    /**
     * proxyPort is an Integer and can be null, while jmsPort is an int that cannot be null and
     * defaults to 0.
     */
    private Integer proxyPort;
    private String jmsHost;
    private int jmsPort;
    /**
     * Starts as an empty HashMap, but setProperties stores the caller's map itself, null included,
     * and getProperties returns that same map, so changes made through either side show up in the
     * other.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    public boolean isUsingMutualAuth() {
        return usingMutualAuth;
    }

    public void setUsingMutualAuth(boolean usingMutualAuth) {
        this.usingMutualAuth = usingMutualAuth;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getJmsHost() {
        return jmsHost;
    }

    public void setJmsHost(String jmsHost) {
        this.jmsHost = jmsHost;
    }

    public int getJmsPort() {
        return jmsPort;
    }

    public void setJmsPort(int jmsPort) {
        this.jmsPort = jmsPort;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
