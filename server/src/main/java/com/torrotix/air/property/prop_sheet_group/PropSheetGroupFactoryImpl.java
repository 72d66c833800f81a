package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.persistence.AbstractPropertyFactory;

import java.util.UUID;

/**
 * Keeps property sheet groups in the property store's Hibernate session.
 */
public class PropSheetGroupFactoryImpl
extends AbstractPropertyFactory<PropSheetGroup>
implements PropSheetGroupFactory {

    @Override
    public PropSheetGroup createPropSheetGroup() {
        PropSheetGroup result = new PropSheetGroup();
        getDBSession().save(result);
        return result;
    }

    @Override
    public PropSheetGroup getPropSheetGroupForId(UUID id) {
        return getEntityForId(PropSheetGroup.class, id, "PropSheetGroup");
    }

    @Override
    public void deletePropSheetGroup(PropSheetGroup propSheetGroup) {
        // Versioned groups are only flagged as deleted; unversioned ones are removed.
        if (propSheetGroup.isVersioned()) {
            propSheetGroup.getPersistenceData().setDeleted(true);
        }
        else {
            getDBSession().delete(propSheetGroup);
        }
    }
}
