package com.torrotix.air.property.prop_def;

/**
 * Sent when a property definition is removed from its sheet definition.
 */
public class PropDefDeletedEvent extends AbstractPropDefEvent {
    private static final long serialVersionUID = 1L;

    public PropDefDeletedEvent(PropDef propDef) {
        super(propDef);
    }
}
