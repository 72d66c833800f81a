package com.torrotix.air.property.prop_sheet_group;

import java.util.UUID;

/**
 * Makes, finds and deletes stored property sheet groups.
 */
public interface PropSheetGroupFactory {

    public PropSheetGroup createPropSheetGroup();

    /**
     * @return the group, or null if there is none (or it is deleted)
     */
    public PropSheetGroup getPropSheetGroupForId(UUID id);

    public void deletePropSheetGroup(PropSheetGroup propSheetGroup);
}
