package com.torrotix.integration.origami.commons.lang.mutable;

/**
 * A mutable object.
 */
public interface Mutable {
    /**
     * Gets the value.
     *
     * @return the stored value.
     */
    Object getValue();

    /**
     * Sets the value.
     *
     * @param value  the value to set.
     */
    void setValue(Object value);
    
}
