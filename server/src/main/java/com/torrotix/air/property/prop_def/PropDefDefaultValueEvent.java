/*
 * Carries a default-value change from PropDef.setDefaultValue to listeners. It holds the old and
 * new defaults along with the definition's secure and required flags.
 */
package com.torrotix.air.property.prop_def;

/**
 * Sent when the default value of a property definition changes.
 */
public class PropDefDefaultValueEvent extends AbstractPropDefEvent {
    private static final long serialVersionUID = 1L;

    private final String oldValue;
    private final String newValue;
    /**
     * These flags are copied when the event is built, so a later change to the definition does not
     * alter what listeners read.
     */
    private final boolean secure;
    private final boolean required;

    public PropDefDefaultValueEvent(PropDef propDef, String oldValue, String newValue) {
        super(propDef);
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.secure = propDef.isSecure();
        this.required = propDef.isRequired();
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isRequired() {
        return required;
    }
}
