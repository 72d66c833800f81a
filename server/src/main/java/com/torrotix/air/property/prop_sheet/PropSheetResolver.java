package com.torrotix.air.property.prop_sheet;

/**
 * Finds the property sheet a PROP_SHEET_REF property value refers to.
 */
public interface PropSheetResolver {

    /**
     * @return the referenced sheet, or null if there is none
     */
    public PropSheet resolveReference(String referencedPropSheetId);
}
