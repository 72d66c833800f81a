/*
 * Checks a step config's property values against its plugin command's property definitions, then
 * runs the command's validation script if there is one. Each definition's value is checked for
 * required and allowed values. It is also placed in a binding under its name, with the shared
 * errors map under "errors", so the script can read the values and add its own messages. Errors
 * are keyed by property name, so a later message for the same name replaces an earlier one.
 */
package com.torrotix.ubuild.domain.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates a PluginCommandStepConfig
 */
public class PluginCommandStepConfigValidator {
    /**
     * Validate the configuration.  Each message is mapped to the name
     * of the property value that failed validation.
     * 
     * @param stepConfig The step configuration to validate
     *              
     * @returns a Map of validation error messages keyed to the
     * name of the associated property.
     */
    public Map<String, String> validate(PluginCommandStepConfig stepConfig) {
        Map<String, String> errors = new HashMap<String, String>();
        PluginCommand pluginCommand = stepConfig.getPluginCommand();
        PropSheet propSheet = stepConfig.getPropSheet();
        PropSheetDef propSheetDef = pluginCommand.getPropSheetDef();
        
        // binding for the validation script
        Map<String, Object> customValidationBinding = new HashMap<String, Object>();
        customValidationBinding.put("errors", errors);
        
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            // check for required
            // check for allowed values
            PropDef.PropDefType propDefType = propDef.getType();
            String name = propDef.getName();
            List<String> allowedValues = propDef.getAllowedValueStrings();
            
            // get the value
            PropValue propValue = propSheet.getPropValueObject(name);
            String rawValue = (propValue != null) ? propValue.getValue() : null;
            // A value counts as secure when its PropValue or its definition's type says so. A null
            // value is never secure, which also keeps propValue from being dereferenced when it is
            // absent.
            boolean secure = (rawValue != null) && 
                                (propValue.isSecure() || PropDef.PropDefType.SECURE.equals(propDefType));

            
            List<String> selectedValues = new ArrayList<String>();
            if (propDefType.isMultiValued()) {
                if (rawValue != null) {
                    String delimiterRegex = ","; 
                    // String.split drops trailing empty strings but keeps inner ones: "a,,b,"
                    // gives [a, "", b], and the empty entry is then checked against the allowed
                    // values like any other.
                    Collections.addAll(selectedValues, rawValue.split(delimiterRegex));
                }
                // store multi values as immutable list of strings
                customValidationBinding.put(name, Collections.unmodifiableList(selectedValues));
            } 
            else {
                // Single values keep null as is, so the script sees null for an unset property;
                // the allowed-values check below is skipped for empty values anyway.
                selectedValues.add(rawValue);
                customValidationBinding.put(name, rawValue);
            }

            // do default prop validations
            if (StringUtil.isEmpty(rawValue)) {
                if (propDef.isRequired()) {
                    String label = propDef.getLabel();
                    if (label == null) {
                        label = propDef.getName();
                    }
                    
                    errors.put(propDef.getName(), label + " is required.");
                }

            } 
            else if (propDefType.hasAllowedValues() && !allowedValues.containsAll(selectedValues)) {
                // For a secure value the message names no values, so the rejected input is not
                // echoed back.
                if (!secure) {
                    String allowedValuesString = allowedValues.toString();

                    // remove allowed values from the provided list, leaving only illegal selections 
                    Set<String> illegalSelections = new LinkedHashSet<String>();
                    illegalSelections.addAll(selectedValues);
                    // Example: selected [a, x, x] with allowed [a, b] leaves {x}, reported as
                    // "Provided value [x] are not of the allowed set [ [a, b]]". The LinkedHashSet
                    // drops repeats and keeps the user's order.
                    illegalSelections.removeAll(allowedValues);
                    String illegalSelectionsString = illegalSelections.toString();
                    
                    errors.put(propDef.getName(), "Provided value " + illegalSelectionsString 
                       + " are not of the allowed set [ " + allowedValuesString + "]");
                }
                else {
                    errors.put(propDef.getName(), "Provided value is not an allowed value!");
                }
            }
        }
        
        // do validation script validations 
        String validationScript = pluginCommand.getValidationScriptContent();
        if (validationScript != null) {
            String validationLanguage = pluginCommand.getValidationScriptLanguage();
            ScriptEvaluator.evaluate(validationScript, validationLanguage, customValidationBinding); 
        }

        return errors;
    }
}
