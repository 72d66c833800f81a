/*
 * Property value carrying a cascaded flag fixed at construction and reported by the isCascaded
 * override.
 */
package com.torrotix.ubuild.domain.property;

public class CascadablePropertyValue extends PropertyValue {
    private static final long serialVersionUID = 1L;
    private final boolean cascaded;

    public CascadablePropertyValue(String value, boolean secure, boolean cascaded) {
        // The second superclass argument is always null here.
        super(value, null, secure);
        this.cascaded = cascaded;
    }
    
    /**
     * @return the cascaded
     */
    @Override
    public boolean isCascaded() {
        return cascaded;
    }
}
