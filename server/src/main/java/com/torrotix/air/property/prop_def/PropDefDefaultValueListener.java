/*
 * Applies a property definition's changed default value to the property sheets the change affects.
 * handleEvent casts the event and passes it to updatePropSheets, which gets the sheets from
 * getAffectedPropSheets and updates each one in turn. updatePropSheet skips a sheet whose
 * definition overrides the property. It also skips a sheet whose own value no longer matches the
 * old default. Otherwise it removes the value, sets it as secure, or sets it as plain, according
 * to the event's flags.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.services.event.Event;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class PropDefDefaultValueListener extends AbstractPropDefEventListener {

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        List<String> result = new ArrayList<String>();
        // The listener subscribes only to this event class's canonical name, so the cast in
        // handleEvent relies on no other event type being delivered.
        result.add(PropDefDefaultValueEvent.class.getCanonicalName());
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void handleEvent(Event event) {
        PropDefDefaultValueEvent defaultValueEvent =
            (PropDefDefaultValueEvent) event;

        updatePropSheets(defaultValueEvent);
    }

    private void updatePropSheets(PropDefDefaultValueEvent defaultValueEvent) {
        Session sess = PropertyConfiguration.getInstance().getSessionLookup().getSession();

        FlushMode mode = sess.getFlushMode();
        try {
            // With COMMIT, Hibernate flushes pending sheet edits only at transaction commit, not
            // before queries run during the loop; the finally block restores the caller's mode
            // even if an update throws.
            sess.setFlushMode(FlushMode.COMMIT);

            Set<PropSheet> propSheets = getAffectedPropSheets(defaultValueEvent);

            for (PropSheet propSheet : propSheets) {
                updatePropSheet(defaultValueEvent, propSheet);
            }
        }
        finally {
            sess.setFlushMode(mode);
        }
    }

    private void updatePropSheet(PropDefDefaultValueEvent defaultValueEvent,
            PropSheet propSheet) {
        String propName = defaultValueEvent.getPropDefName();
        String oldValue = defaultValueEvent.getOldValue();
        String newValue = defaultValueEvent.getNewValue();

        boolean secure = defaultValueEvent.isSecure();
        boolean required = defaultValueEvent.isRequired();

        PropSheetDef thisPSD = getPropSheetDef(defaultValueEvent);
        PropSheetDef psPSD = propSheet.getPropSheetDef();

        // ignore the property if it is overridden
        if (isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }

        String existingValue = propSheet.getPropValue(propName);
        // ignore the property if it was overridden at the prop sheet level
        if (existingValue == null || defValuesMatch(existingValue, oldValue)) {

            // A required property whose new default is null or empty gets no value at all: its
            // stored value object, if any, is removed rather than set to empty.
            if (required && StringUtils.isEmpty(newValue)) {
                PropValue propValue =
                    propSheet.getPropValueObject(propName);
                if (propValue != null) {
                    propSheet.removePropValue(propValue);
                }
            }
            else if (secure) {
                propSheet.setSecurePropValue(propName, newValue);
            }
            else {
                propSheet.setPropValue(propName, newValue);
            }
        }
    }

    /**
     * Null and the empty string count as equal, so existing "" matches old null; otherwise an
     * exact equals is needed.
     */
    private boolean defValuesMatch(String existingValue, String oldValue) {
        return (existingValue != null && existingValue.equals(oldValue)) ||
            (StringUtils.isEmpty(existingValue) && StringUtils.isEmpty(oldValue));
    }
}
