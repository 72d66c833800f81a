package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Map;
import java.util.UUID;

/**
 * Makes, finds and deletes stored property sheets.
 */
public interface PropSheetFactory {

    /**
     * @param path the path of a versioned sheet ("{id}" standing for its id), or null
     */
    public PropSheet createPropSheet(String path, String name);

    /**
     * @param path the path of a versioned sheet ("{id}" standing for its id), or null
     * @param values the initial values by name
     */
    public PropSheet createPropSheet(String path, PropSheetDef propSheetDef, Map<String, String> values);

    /**
     * @return the sheet, or null if there is none (or it is deleted)
     */
    public PropSheet getPropSheetForId(UUID id);

    public void deletePropSheet(PropSheet propSheet);
}
