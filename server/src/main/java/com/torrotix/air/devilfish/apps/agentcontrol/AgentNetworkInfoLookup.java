package com.torrotix.air.devilfish.apps.agentcontrol;

/**
 * Holder for an IP and a host name. Accessors are synchronized so values set on one thread are
 * seen on others. A null field makes PropertiesCollectorImpl fall back to its own detection.
 */
public class AgentNetworkInfoLookup {

    private String ip;
    private String hostName;

    /**
     * ctor
     */
    public AgentNetworkInfoLookup() {
        super();
    }

    /**
     * @param ip the ip to set
     */
    public synchronized void setIp(String ip) {
        this.ip = ip;
    }
    /**
     * @return the ip
     */
    public synchronized String getIp() {
        return ip;
    }

    /**
     * @param hostName the hostName to set
     */
    public synchronized void setHostName(String hostName) {
        this.hostName = hostName;
    }
    /**
     * @return the hostName
     */
    public synchronized String getHostName() {
        return hostName;
    }
}
