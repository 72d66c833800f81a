/*
 * Wraps a single non-null name that serves as identity, hash and text form.
 */
package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * A kind of lockable resource, identified by its name.
 */
public class ResourceType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ResourceType(String name) {
        // Rejecting null here lets equals, hashCode and toString use the name without null checks.
        if (name == null) {
            throw new IllegalArgumentException("A resource type needs a name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ResourceType && name.equals(((ResourceType) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // The bare name, e.g. a type named printer prints as printer.
        return name;
    }
}
