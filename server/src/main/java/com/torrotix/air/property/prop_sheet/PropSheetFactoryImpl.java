/*
 * Makes, finds and deletes property sheets through the sessions of AbstractPropertyFactory. Both
 * public create methods lead into one private method. Each sheet found by id is passed to the
 * shared interceptor registry before it is returned.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Map;
import java.util.UUID;

/**
 * Keeps property sheets in the property store's Hibernate session.
 */
public class PropSheetFactoryImpl
extends AbstractPropertyFactory<PropSheet>
implements PropSheetFactory {

    @Override
    public PropSheet createPropSheet(String path, String name) {
        return createPropSheet(path, name, null, null);
    }

    @Override
    public PropSheet createPropSheet(String path, PropSheetDef propSheetDef, Map<String, String> values) {
        return createPropSheet(path, null, propSheetDef, values);
    }

    private PropSheet createPropSheet(String path, String name, PropSheetDef propSheetDef,
            Map<String, String> values) {
        PropSheet result = new PropSheet();
        result.setName(name);
        result.setPropSheetDef(propSheetDef);
        if (values != null) {
            // Values are set after the definition because setPropValue looks up the definition to
            // decide whether each value is stored as secure.
            result.setPropValues(values);
        }
        if (path != null) {
            // The id already exists from the PropSheet constructor, so the placeholder can be
            // filled before saving: "sheets/{id}" becomes "sheets/" followed by that id.
            result.getPersistenceData().setPath(path.replace("{id}", result.getId().toString()));
            getVCSession().saveOrUpdate(result);
        }
        else {
            getDBSession().save(result);
        }
        return result;
    }

    @Override
    public PropSheet getPropSheetForId(UUID id) {
        // getEntityForId throws IllegalArgumentException for a null id and skips sheets flagged
        // deleted, so a deleted versioned sheet gives null here.
        PropSheet result = getEntityForId(PropSheet.class, id, "PropSheet");
        if (result != null) {
            InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(result);
        }
        return result;
    }

    @Override
    public void deletePropSheet(PropSheet propSheet) {
        // Versioned sheets are only flagged as deleted; unversioned ones are removed.
        if (propSheet.getPersistenceData().getPath() != null) {
            propSheet.getPersistenceData().setDeleted(true);
        }
        else {
            getDBSession().delete(propSheet);
        }
    }
}
