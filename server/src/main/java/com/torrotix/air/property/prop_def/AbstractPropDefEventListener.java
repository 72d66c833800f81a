package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.EventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the listeners that carry a change of a property definition over to the property
 * sheets made from its sheet definition.
 */
public abstract class AbstractPropDefEventListener implements EventListener {

    /**
     * @return the sheet definition the event's property definition belongs to, or null if it is
     *         gone
     */
    protected PropSheetDef getPropSheetDef(AbstractPropDefEvent event) {
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(event.getPropSheetDefId());
    }

    /**
     * @return the property sheets made from the event's sheet definition
     */
    protected Set<PropSheet> getAffectedPropSheets(AbstractPropDefEvent event) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        PropSheetDef propSheetDef = getPropSheetDef(event);
        if (propSheetDef != null) {
            result.addAll(propSheetDef.getPropSheetList());
        }
        return result;
    }

    /**
     * @return whether the sheet's own definition is another one that defines the property
     *         itself, so a change in the event's definition does not apply to it
     */
    protected boolean isPropDefOverridden(String propName, PropSheetDef eventPropSheetDef,
            PropSheetDef propSheetPropSheetDef) {
        return propSheetPropSheetDef != null
            && !propSheetPropSheetDef.equals(eventPropSheetDef)
            && propSheetPropSheetDef.getPropDef(propName) != null;
    }
}
