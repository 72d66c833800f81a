/*
 * Wraps an endpoint ID string, checking it for null and throwing IllegalArgumentException for any
 * that Naming.isRelayId refuses, so a built instance holds an accepted ID. Equality, hash code,
 * ordering and both getters all go through that one string, so instances can serve as map keys or
 * be sorted.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;

/**
 * Immutable. Equality and hash code determined by ID.
 */
public final class RelayId implements Serializable, Comparable<RelayId>, EndpointId {
    private static final long serialVersionUID = 1L;

    private final String id;
    
    public static boolean isRelayId(String id) {
        return Naming.isRelayId(id);
    }
    
    public RelayId(String id) {
        Check.nonNull(id);
        if (!isRelayId(id)) {
            throw new IllegalArgumentException("Invalid relay ID: " + id);
        }
        this.id = id;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RelayId) {
            return this.id.equals(((RelayId) obj).id);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * Orders by String.compareTo on the IDs, which agrees with equals because both compare the
     * same field.
     */
    @Override
    public int compareTo(RelayId o) {
        return this.id.compareTo(o.id);
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getEndpointId() {
        return this.id;
    }
}
