/*
 * Removes a deleted property definition's value from each affected property sheet. Sheets whose
 * definitions override the property are skipped. The flow matches the default-value listener: the
 * session's flush mode is held at COMMIT while the loop runs and is restored afterwards.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.FlushMode;
import org.hibernate.Session;

public class PropDefDeletedListener extends AbstractPropDefEventListener {
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        List<String> result = new ArrayList<String>();
        result.add(PropDefDeletedEvent.class.getCanonicalName());
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void handleEvent(Event event) {
        PropDefDeletedEvent deletePropEvent = (PropDefDeletedEvent) event;
        updatePropSheets(deletePropEvent);
    }

    /**
     * Takes the abstract event type because it only needs the property name and the sheet
     * definition from it.
     */
    private void updatePropSheets(AbstractPropDefEvent deletePropEvent) {
        Session sess = PropertyConfiguration.getInstance().getSessionLookup().getSession();

        FlushMode mode = sess.getFlushMode();
        try {
            // COMMIT defers flushing of removals until commit; the finally block puts back the
            // previous mode whatever happens in the loop.
            sess.setFlushMode(FlushMode.COMMIT);
            
            Set<PropSheet> propSheets = getAffectedPropSheets(deletePropEvent);
        
            for (PropSheet propSheet : propSheets) {
                updatePropSheet(deletePropEvent, propSheet);
            }
        }
        finally {
            sess.setFlushMode(mode);
        }
    }

    private void updatePropSheet(AbstractPropDefEvent deletePropEvent, PropSheet propSheet) {
        String propName = deletePropEvent.getPropDefName();
        String existingValue = propSheet.getPropValue(propName);
        
        // compare the ancestors of the PS that contained the event and the PS to be updated
        PropSheetDef thisPSD = getPropSheetDef(deletePropEvent);
        PropSheetDef psPSD = propSheet.getPropSheetDef();
        
        // ignore the property if it is overridden
        if (isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }
        
        // The value object is looked up and removed only when the sheet returns a value for the
        // name; a sheet without one is left unchanged.
        if (existingValue != null) {
            propSheet.removePropValue(propSheet.getPropValueObject(propName));
        }
    }
}
