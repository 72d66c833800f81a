package com.torrotix.air.property.prop_def;

import com.torrotix.air.services.event.Event;

import java.util.UUID;

/**
 * An event about a property definition; it names the definition and its sheet definition.
 */
public abstract class AbstractPropDefEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final String propDefName;
    private final UUID propSheetDefId;

    protected AbstractPropDefEvent(PropDef propDef) {
        super(propDef.getName());
        this.propDefName = propDef.getName();
        this.propSheetDefId = propDef.getPropSheetDef().getId();
    }

    public String getPropDefName() {
        return propDefName;
    }

    public UUID getPropSheetDefId() {
        return propSheetDefId;
    }
}
