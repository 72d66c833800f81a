/*
 * Refers to a server object by exactly one of a numeric ID or a name: each constructor sets one
 * field and leaves the other null. Callers should test isNumeric before they call getNumericId or
 * getName, because the getter for the other kind throws IllegalStateException.
 */
package com.torrotix.ubuild.preflight.model;

/**
 * Identifies a server object either by its numeric ID or by its name.
 */
public final class ObjectId {
    private final Long numericId;
    private final String name;

    public ObjectId(long numericId) {
        this.numericId = numericId;
        this.name = null;
    }

    public ObjectId(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.numericId = null;
        this.name = name;
    }

    public boolean isNumeric() {
        return numericId != null;
    }

    public long getNumericId() {
        if (numericId == null) {
            throw new IllegalStateException("Not a numeric ID: " + name);
        }
        return numericId;
    }

    public String getName() {
        if (name == null) {
            throw new IllegalStateException("Not a name: " + numericId);
        }
        return name;
    }

    @Override
    public String toString() {
        // The numeric ID 42 and the name "42" print the same text.
        return isNumeric() ? String.valueOf(numericId) : name;
    }
}
