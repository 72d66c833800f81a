/*
 * Wraps a server's endpoint id string and accepts it only if it starts with "server-" and has at
 * least one character after that prefix. Ordering, text form and both id getters all use that
 * string.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;

/**
 * Immutable. Equality and hash code determined by ID.
 */
public final class ServerId implements Serializable, Comparable<ServerId>, EndpointId {
    private static final long serialVersionUID = 1L;

    private final String id;
    
    /**
     * Used by the constructor, so every ServerId holds an ID that passes this test.
     */
    public static boolean isServerId(String id) {
        return Naming.isServerId(id);
    }
    
    public ServerId(String id) {
        Check.nonNull(id);
        // "server-" alone is rejected while "server-a" passes; an invalid id throws
        // IllegalArgumentException naming the text.
        if (!isServerId(id)) {
            throw new IllegalArgumentException("Invalid server ID: " + id);
        }
        this.id = id;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ServerId) {
            return this.id.equals(((ServerId) obj).id);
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

    @Override
    public int compareTo(ServerId o) {
        // Orders by plain String comparison, so "server-10" sorts before "server-9".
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
