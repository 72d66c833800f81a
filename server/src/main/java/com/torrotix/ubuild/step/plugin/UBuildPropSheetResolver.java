/*
 * Turns a prop sheet reference into a PropSheet. The id is parsed as a UUID first, and only if
 * that fails is it resolved through ParameterResolver and then parsed. The sheet is fetched from
 * the registered factory.
 */
package com.torrotix.ubuild.step.plugin;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetResolver;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.util.UUID;

public class UBuildPropSheetResolver implements PropSheetResolver {

    public PropSheet resolveReference(String referencedPropSheetId) {
        PropSheet propSheet = null;
        UUID propSheetUUID = null;
        try {
            propSheetUUID = UUID.fromString(referencedPropSheetId);
        } catch (IllegalArgumentException e) {
            String resolvedId = ParameterResolver.resolve(referencedPropSheetId);
            propSheetUUID = UUID.fromString(resolvedId);
        }
        propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetUUID);
        return propSheet;
    }
}
