package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Checks the values of a property sheet against its definition: required properties must have
 * a value, select properties only allowed values (multi-select values are joined by commas),
 * and every value the rules of its property definition.
 */
public class PropSheetDefValidator {

    /**
     * @return error messages keyed by property name; empty if the sheet is valid or has no
     *         definition
     */
    public Map<String, String> validate(PropSheet propSheet) {
        Map<String, String> errors = new LinkedHashMap<String, String>();
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        if (propSheetDef == null) {
            return errors;
        }
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            String name = propDef.getName();
            String value = propSheet.getPropValue(name);
            String label = propDef.getLabel() != null ? propDef.getLabel() : name;
            if (StringUtils.isEmpty(value)) {
                if (propDef.isRequired()) {
                    errors.put(name, label + " is required.");
                }
            }
            else if (propDef.getType().hasAllowedValues()) {
                List<String> selected = propDef.getType().isMultiValued()
                    ? Arrays.asList(value.split(",")) : Arrays.asList(value);
                if (!propDef.getAllowedValueStrings().containsAll(selected)) {
                    errors.put(name, (propDef.isSecure() ? label : value) + " is not an allowed value!");
                }
            }
            else if (!propDef.isValidValue(value)) {
                errors.put(name, label + " is not valid.");
            }
        }
        return errors;
    }
}
