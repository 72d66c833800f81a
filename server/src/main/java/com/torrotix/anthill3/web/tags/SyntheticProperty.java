package com.torrotix.anthill3.web.tags;

/**
 * A named value held by SyntheticBean. get is called on each read, and set may refuse with
 * UnsupportedOperationException.
 */
public interface SyntheticProperty {

    /**
     * return the name of this property
     */
    public String getName();

    /**
     * return the value of this property
     */
    public Object get();

    /**
     * attempt to set the value for this property.
     * This may or may not succeed, depending on the implementation.
     * For some applications, immutable properties are desirable.
     * @exception UnsupportedOperationException if this kind of property is immutable.
     */
    public void set(Object value);
}
