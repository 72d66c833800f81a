package com.torrotix.persistence.hibernate.audit.event;

/**
 * One property of an entity going from an old value to a new one.
 */
public class Change {

    private final String property;
    private final Object oldValue;
    private final Object newValue;

    public Change(String property, Object oldValue, Object newValue) {
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    public String toString() {
        return property + ": " + oldValue + " -> " + newValue;
    }
}
