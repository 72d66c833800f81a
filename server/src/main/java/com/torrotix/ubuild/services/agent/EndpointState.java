/*
 * Holds an immutable snapshot of agent endpoints: a status per endpoint, the set of configured
 * endpoints and the set of endpoints flagged for version mismatch. Reads go through plain getters.
 * Every change goes through a with or without method that returns either a new EndpointState
 * sharing the untouched collections, or this same object when nothing changed. The
 * single-collection withers check for null input and null contents before building. The
 * per-endpoint helpers derive a new collection from the current one and pass it through those
 * withers, so an older snapshot held elsewhere never changes.
 */
package com.torrotix.ubuild.services.agent;

import com.torrotix.integration.origami.commons.util.immutable.IImmutableMap;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableSet;
import com.torrotix.integration.origami.commons.util.immutable.ImmutableHashMap;
import com.torrotix.integration.origami.commons.util.immutable.ImmutableHashSet;
import com.torrotix.integration.origami.commons.util.nonull.NonNullCollections;

import java.util.Set;

import org.apache.commons.lang.NullArgumentException;

/**
 * Immutable.
 */
final class EndpointState {
    private final IImmutableMap<String, AgentStatus> endpoint2status;
    private final IImmutableSet<String> configuredEndpointSet;
    private final IImmutableSet<String> versionMismatchSet;

    /**
     * Starts with all three collections empty, each wrapped through NonNullCollections the same
     * way the withers wrap their input.
     */
    EndpointState() {
        this(
                NonNullCollections.nonNullImmutableMap(ImmutableHashMap.<String, AgentStatus> empty()),
                NonNullCollections.nonNullImmutableSet(ImmutableHashSet.<String> empty()),
                NonNullCollections.nonNullImmutableSet(ImmutableHashSet.<String> empty()));
    }

    /**
     * Stores the collections as given with no checks; only the default constructor, the withers
     * and withoutAgent call it.
     */
    private EndpointState(IImmutableMap<String, AgentStatus> endpoint2status,
            IImmutableSet<String> configuredEndpointSet,
            IImmutableSet<String> versionMismatchSet) {
        super();
        this.endpoint2status = endpoint2status;
        this.configuredEndpointSet = configuredEndpointSet;
        this.versionMismatchSet = versionMismatchSet;
    }

    @Override
    public String toString() {
        return "EndpointState {" +
                " endpoint2Status=" + endpoint2status +
                ", configuredEndpointSet=" + configuredEndpointSet +
                ", versionMismatchSet=" + versionMismatchSet +
                '}';
    }

    public IImmutableMap<String, AgentStatus> getEndpoint2status() {
        return endpoint2status;
    }

    public IImmutableSet<String> getConfiguredEndpointSet() {
        return configuredEndpointSet;
    }

    public IImmutableSet<String> getVersionMismatchSet() {
        return versionMismatchSet;
    }

    public EndpointState withEndpoint2status(IImmutableMap<String, AgentStatus> endpoint2status) {
        // Identity test, not equals: the exact current map returns this, while an equal but
        // distinct map still builds a new snapshot after the checks below.
        if (this.endpoint2status != endpoint2status) {
            if (endpoint2status == null) {
                throw new NullPointerException("endpoint2status");
            }
            // Keys and values are checked separately, so a map such as {"a" -> null} fails here
            // even though its key is valid.
            if (endpoint2status.keySet().contains(null) || endpoint2status.values().contains(null)) {
                throw new NullPointerException("endpoint2status contains null");
            }
            return new EndpointState(
                    NonNullCollections.nonNullImmutableMap(endpoint2status),
                    configuredEndpointSet,
                    versionMismatchSet);
        }
        else {
            return this;
        }
    }


    public EndpointState withConfiguredEndpointSet(IImmutableSet<String> configuredEndpointSet) {
        if (this.configuredEndpointSet != configuredEndpointSet) {
            if (configuredEndpointSet == null) {
                throw new NullPointerException("configuredEndpointSet");
            }
            if (configuredEndpointSet.contains(null)) {
                throw new NullPointerException("configuredEndpointSet contains null");
            }
            return new EndpointState(
                    endpoint2status,
                    NonNullCollections.nonNullImmutableSet(configuredEndpointSet),
                    versionMismatchSet);
        }
        else {
            return this;
        }
    }

    public EndpointState withVersionMismatchSet(IImmutableSet<String> versionMismatchSet) {
        if (this.versionMismatchSet != versionMismatchSet) {
            if (versionMismatchSet == null) {
                throw new NullPointerException("versionMismatchSet");
            }
            if (versionMismatchSet.contains(null)) {
                throw new NullArgumentException("versionMismatchSet contains null");
            }
            return new EndpointState(
                    endpoint2status,
                    configuredEndpointSet,
                    NonNullCollections.nonNullImmutableSet(versionMismatchSet));
        }
        else {
            return this;
        }
    }

    public EndpointState withConfiguredEndpoint(String endpoint) {
        // Adds through the set's with and then applies the null checks of
        // withConfiguredEndpointSet; the result is this only when with returns the current set
        // object.
        return withConfiguredEndpointSet(configuredEndpointSet.with(endpoint));
    }

    public EndpointState withoutConfiguredEndpoint(String endpoint) {
        return withConfiguredEndpointSet(configuredEndpointSet.without(endpoint));
    }


    public AgentStatus getAgentStatus(String endpoint) {
        return endpoint2status.get(endpoint);
    }

    public String[] getEndpointArray() {
        // Fills a new array sized to the key set, so changing the array leaves this snapshot
        // untouched; endpoints present only in the configured or mismatch sets are not included.
        Set<String> endpoints = endpoint2status.keySet();
        return endpoints.toArray(new String[endpoints.size()]);
    }

    public EndpointState withAgentStatus(String endpoint, AgentStatus status) {
        // Inserts or replaces the endpoint's status and reuses withEndpoint2status, so the
        // resulting map goes through its key and value null checks.
        return withEndpoint2status(endpoint2status.with(endpoint, status));
    }

    public EndpointState withoutAgent(String endpoint) {
        // Removes the endpoint from all three collections at once, unlike the single-collection
        // withers.
        IImmutableMap<String, AgentStatus> endpoint2status = this.endpoint2status.without(endpoint);
        IImmutableSet<String> configuredEndpointSet = this.configuredEndpointSet.without(endpoint);
        IImmutableSet<String> versionMismatchSet = this.versionMismatchSet.without(endpoint);

        // Use same object if nothing has changed:
        if (this.endpoint2status == endpoint2status && this.configuredEndpointSet == configuredEndpointSet && this.versionMismatchSet == versionMismatchSet) {
            return this;
        }
        else {
            // The collections here are derived from ones already checked, so the withers' null
            // checks and wrapping are not repeated.
            return new EndpointState(endpoint2status, configuredEndpointSet, versionMismatchSet);
        }
    }

    public EndpointState withoutVersionMismatchedAgent(String endpoint) {
        // Only the mismatch set changes; the endpoint keeps its status and its configured entry.
        return withVersionMismatchSet(versionMismatchSet.without(endpoint));
    }

    public EndpointState withVersionMismatchedAgent(String endpoint, AgentStatus status) {
        return withVersionMismatchSet(versionMismatchSet.with(endpoint));
    }
}
