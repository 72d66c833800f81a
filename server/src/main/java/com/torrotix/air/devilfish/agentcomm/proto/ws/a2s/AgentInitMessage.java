/*
 * Carries agent descriptors as a mutable message extending AgentMessage: identity, name and
 * version, an invocation ID and time, network and host details, home and work directories, a
 * process ID, features and relay information. Each property has a plain getter and setter that
 * store values unchanged without checks. Unset object fields read as null, and the numeric fields
 * invocationTime, port and pid read as 0.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.UUID;

public class AgentInitMessage extends AgentMessage {
    
    private AgentId id;
    private String name;
    private String version;
    
    private String propertyCookie;
    private UUID invocationId;
    
    /**
     * Stored as a raw long with no unit conversion; 0 means it was never set, because a primitive
     * cannot be null.
     */
    private long invocationTime;
    
    private String hardwareFingerprint;
    private String ip;
    /**
     * Port and pid are primitives, so a sender that omits them cannot be told apart from one that
     * sends 0.
     */
    private int port;
    private String hostName;
    private String hardwareAddress;
    
    private String agentHome;
    private String workDir;
    private int pid;
    
    private AgentFeatures features;
    
    /**
     * Null unless setRelayInfo is called, so readers need a null check before using it.
     */
    private AgentRelayInfo relayInfo;
    
    public AgentId getId() {
        return id;
    }
    public void setId(AgentId id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getPropertyCookie() {
        return propertyCookie;
    }
    /**
     * The parameter name differs from the field, but the value is stored in propertyCookie and is
     * what getPropertyCookie returns.
     */
    public void setPropertyCookie(String cookie) {
        this.propertyCookie = cookie;
    }
    
    public UUID getInvocationId() {
        return invocationId;
    }
    public void setInvocationId(UUID invocationId) {
        this.invocationId = invocationId;
    }
    
    public long getInvocationTime() {
        return invocationTime;
    }
    public void setInvocationTime(long invocationTime) {
        this.invocationTime = invocationTime;
    }
    
    public String getHardwareFingerprint() {
        return hardwareFingerprint;
    }
    public void setHardwareFingerprint(String hardwareFingerprint) {
        this.hardwareFingerprint = hardwareFingerprint;
    }
    
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    
    public String getHostName() {
        return hostName;
    }
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    
    public String getHardwareAddress() {
        return hardwareAddress;
    }
    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }
    
    public String getAgentHome() {
        return agentHome;
    }
    public void setAgentHome(String agentHome) {
        this.agentHome = agentHome;
    }
    
    public String getWorkDir() {
        return workDir;
    }
    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
    
    public int getPid() {
        return pid;
    }
    public void setPid(int pid) {
        this.pid = pid;
    }
    
    public AgentFeatures getFeatures() {
        return features;
    }
    public void setFeatures(AgentFeatures features) {
        this.features = features;
    }
    
    public AgentRelayInfo getRelayInfo() {
        return relayInfo;
    }
    public void setRelayInfo(AgentRelayInfo relayInfo) {
        this.relayInfo = relayInfo;
    }

}
