/*
 * Holds a snapshot of one agent's status, keyed by its endpoint id: online, ignored and configured
 * flags, throughput, trust, version string and upgrade version. All fields are final. Each with*
 * method returns this when the value is unchanged, or otherwise a new instance that differs only
 * in that field. getAgent looks up the persisted agent for the endpoint on every call instead of
 * storing it. The version predicates and duplicate return fixed answers.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.io.Serializable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * All statuses and attributes of an agent.
 */
public class AgentStatus implements Serializable {
    private final static long serialVersionUID = 1L;
    
    private final String endpoint;
    private final boolean online;
    private final boolean ignored;
    private final boolean configured;
    private final int throughput;
    private final boolean isTrusted;
    private final String version;
    private final int upgradeVersion;
    
    
    /**
     * Creates a status for an endpoint with defaults: offline, not ignored, not configured,
     * untrusted, throughput -1, no version and upgrade version 0.
     */
    public AgentStatus(String endpoint) {
        // The explicit NullPointerException names the missing argument and fails at construction
        // instead of at a later use of the endpoint.
        if (endpoint == null) {
            throw new NullPointerException("endpoint"); //$NON-NLS-1$
        }
        
        this.endpoint = endpoint;
        online = false;
        ignored = false;
        configured = false;
        throughput = -1;
        isTrusted = false;
        version = null;
        upgradeVersion = 0;
    }
    
    
    /**
     * Constructor.
     */
    public AgentStatus(String endpoint, boolean online, boolean ignored, boolean configured, int throughput, 
        boolean isTrusted, String version, int upgradeVersion) {

        // The full constructor enforces the same non-null endpoint rule but accepts any values for
        // the other fields, including a null version.
        if (endpoint == null) {
            throw new NullPointerException("endpoint"); //$NON-NLS-1$
        }
        
        this.endpoint = endpoint;
        this.online = online;
        this.ignored = ignored;
        this.configured = configured;
        this.throughput = throughput;
        this.isTrusted = isTrusted;
        this.version = version;
        this.upgradeVersion = upgradeVersion;
    }
    
    /**
     * Method getEndpoint
     * @return String
     */
    public String getEndpoint() {
        return endpoint;
    }
    
    /**
     * Method getAgent
     * @return Agent
     * @throws PersistenceException
     */
    public Agent getAgent() throws PersistenceException {
        // Each call does a fresh restore by endpoint id, so two calls can return different
        // objects. A non-null result is passed through separateFromCurrentUnitOfWork before being
        // returned; a null result is returned as is.
        AgentFactory factory = AgentFactory.getInstance();
        
        Agent result = factory.restoreByEndpointId(endpoint);
        if (result != null) {
            result.separateFromCurrentUnitOfWork();
        }
        return result;
    }
    
    /**
     * Method getMaxJobCount
     * @return int
     * @throws PersistenceException
     */
    public int getMaxJobCount() throws PersistenceException {
        // getAgent returns null when no agent matches the endpoint, and in that case this call
        // throws NullPointerException.
        return getAgent().getMaxJobs();
    }
    
    /**
     * Method isOnline
     * @return boolean
     */
    public boolean isOnline() {
        return online;
    }
    
    /**
     * Method isIgnored
     * @return boolean
     */
    public boolean isIgnored() {
        return ignored;
    }
    
    /**
     * Method isConfigured
     * @return boolean
     */
    public boolean isConfigured() {
        return configured;
    }
    
    /**
     * Method getThroughput
     * @return int
     */
    public int getThroughput() {
        return throughput;
    }
    
    /**
     * Method isTrusted
     * @return boolean
     */
    public boolean isTrusted() {
        return isTrusted;
    }
    
    /**
     * Method getVersion
     * @return String
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Method getUpgradeVersion
     * @return int
     */
    public int getUpgradeVersion() {
        return upgradeVersion;
    }
    
    /**
     * Method withOnline
     * @param online boolean
     * @return AgentStatus
     */
    public AgentStatus withOnline(boolean online) {
        // For example, withOnline(true) on a default status returns a new object with online true.
        // Calling withOnline(true) on that result returns the same object, so an identity
        // comparison shows whether anything changed.
        if (this.online != online) {
            return new AgentStatus(endpoint, online, ignored, configured, throughput, isTrusted, version, upgradeVersion);
        } else {
            return this;
        }
    }
    
    /**
     * Method withIgnored
     * @param ignored boolean
     * @return AgentStatus
     */
    public AgentStatus withIgnored(boolean ignored) {
        if (this.ignored != ignored) {
            return new AgentStatus(endpoint, online, ignored, configured, throughput, isTrusted, version, upgradeVersion);
        } else {
            return this;
        }
    }
    
    /**
     * Method withConfigured
     * @param configured boolean
     * @return AgentStatus
     */
    public AgentStatus withConfigured(boolean configured) {
        if (this.configured != configured) {
            return new AgentStatus(endpoint, online, ignored, configured, throughput, isTrusted, version, upgradeVersion);
        } else {
            return this;
        }
    }
    
    /**
     * Method withThroughput
     * @param throughput int
     * @return AgentStatus
     */
    public AgentStatus withThroughput(int throughput) {
        if (this.throughput != throughput) {
            return new AgentStatus(endpoint, online, ignored, configured, throughput, isTrusted, version, upgradeVersion);
        } else {
            return this;
        }
    }
    
    /**
     * Method withIsTrusted
     * @param isTrusted boolean
     * @return AgentStatus
     */
    public AgentStatus withIsTrusted(boolean isTrusted) {
        if (this.isTrusted != isTrusted) {
            return new AgentStatus(endpoint, online, ignored, configured, throughput, isTrusted, version, upgradeVersion);
        } else {
            return this;
        }
    }
    
    /**
     * Method withVersion
     * @param version String
     * @return AgentStatus
     */
    public AgentStatus withVersion(String version) {
        // ObjectUtils.equals treats two nulls as equal, so withVersion(null) on a status with no
        // version returns this.
        if (!ObjectUtils.equals(this.version, version)) {
            return new AgentStatus(endpoint, online, ignored, configured, throughput, isTrusted, version, upgradeVersion);
        } else {
            return this;
        }
    }
    
    /**
     * Method withUpgradeVersion
     * @param upgradeVersion int
     * @return AgentStatus
     */
    public AgentStatus withUpgradeVersion(int upgradeVersion) {
        if (this.upgradeVersion != upgradeVersion) {
            return new AgentStatus(endpoint, online, ignored, configured, throughput, isTrusted, version, upgradeVersion);
        } else {
            return this;
        }
    }
    
    /**
     * Returns false unconditionally, so the up-to-date check in
     * AgentUpgradeServiceServer.upgradeAgent does not skip agents backed by this class.
     */
    public boolean isSameVersion() {
        return false;
    }
    
    
    /**
     * Returns true regardless of the version field.
     */
    public boolean isAcceptableVersion() {
        return true;
    }
    
    
    /**
     * Returns false regardless of the version fields.
     */
    public boolean isManualUpgradeRequired() {
        return false;
    }
    
    
    /**
     * Returning this is enough because every field is final and none can be changed after
     * construction.
     */
    public AgentStatus duplicate() {
        return this;
    }
    
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object
     */
    @Override
    public String toString() {
        // Only the online, configured, ignored, version and trusted fields are printed; the
        // endpoint, throughput and upgrade version are left out.
        String s = "AgentStatus {"; //$NON-NLS-1$
        
        s += "\n  online:     " + isOnline(); //$NON-NLS-1$
        s += "\n  configured:     " + isConfigured(); //$NON-NLS-1$
        s += "\n  ignored:     " + isIgnored(); //$NON-NLS-1$
        s += "\n  version:     " + getVersion(); //$NON-NLS-1$
        s += "\n  trusted:    " + isTrusted(); //$NON-NLS-1$
        
        s += "\n}"; //$NON-NLS-1$
        
        return s;
    }
}
