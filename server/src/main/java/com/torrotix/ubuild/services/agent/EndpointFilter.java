/*
 * Stores serializable switches for selecting endpoints by online, offline, configured,
 * not-configured and ignored state, plus an optional agent pool. Every flag starts false. The pool
 * starts null, which isIncludeAllEnvironments reads as no pool restriction. The class only holds
 * these choices and applies none of them itself.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.ubuild.domain.agentpool.AgentPool;

import java.io.Serializable;

public class EndpointFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean includeOnline;
    private boolean includeOffline;
    private boolean includeConfigured;
    private boolean includeNotConfigured;
    private boolean includeIgnored;
    /**
     * Null means no pool restriction. Calling setIncludeEnvironment(null) has the same effect as
     * setIncludeAllEnvironments.
     */
    private AgentPool includeEnv;

    public boolean isIncludeOnline() {
        return includeOnline;
    }

    public void setIncludeOnline(boolean includeOnline) {
        this.includeOnline = includeOnline;
    }

    public boolean isIncludeOffline() {
        return includeOffline;
    }

    public void setIncludeOffline(boolean includeOffline) {
        this.includeOffline = includeOffline;
    }

    public boolean isIncludeConfigured() {
        return includeConfigured;
    }

    public void setIncludeConfigured(boolean includeConfigured) {
        this.includeConfigured = includeConfigured;
    }

    public boolean isIncludeNotConfigured() {
        return includeNotConfigured;
    }

    public void setIncludeNotConfigured(boolean includeNotConfigured) {
        this.includeNotConfigured = includeNotConfigured;
    }

    public boolean isIncludeIgnored() {
        return includeIgnored;
    }

    public void setIncludeIgnored(boolean includeIgnored) {
        this.includeIgnored = includeIgnored;
    }

    public boolean isIncludeAllEnvironments() {
        // Derived only from the stored pool, so it becomes false as soon as a non-null pool is
        // set.
        return (includeEnv == null);
    }

    public void setIncludeAllEnvironments() {
        includeEnv = null;
    }

    public AgentPool getIncludeEnvironment() {
        return includeEnv;
    }

    public void setIncludeEnvironment(AgentPool includeEnv) {
        this.includeEnv = includeEnv;
    }
}
