/*
 * Reads HTTP form values for the properties that a PropSheetDef describes, either into a returned
 * name-to-value map or straight onto a PropSheet. Each PropDef maps to a request parameter named
 * paramPrefix plus the prop name. Hidden props are skipped, secure props go through the
 * password-and-confirm pair, and multi-valued props are joined with commas. Afterwards, sheet
 * values that no PropDef covers are cleared, and the sheet goes to PropSheetDefValidator. Each
 * validator message becomes a field error keyed by the prefixed parameter name, unless that prop
 * is in the ignore set; the shorter overloads pass a null set.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefValidator;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.web.controller.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class PropSheetFormHelper {
    /**
     * Returns the submitted values as a map and does not write them onto propSheet. propSheet may
     * be null: secure props then get a null old value, and the clearing and validation steps are
     * skipped. When a sheet is given, validation checks its current contents, not the returned
     * map.
     */
    public static Map<String, String> readPropertyValues(HttpServletRequest request,
            String paramPrefix, PropSheetDef propSheetDef, PropSheet propSheet, FormErrors errors,
            Set<String> ignoreValidationSet) {

        Map<String, String> propMap = new HashMap<String, String>();

        // Between them, these two sets hold every name the def covers, so the pass below can find
        // sheet values that belong to no PropDef.
        Set<String> readPropNames = new HashSet<String>();
        Set<String> hiddenProps = new HashSet<String>();

        for (PropDef propDef : propSheetDef.getPropDefList()) {
            String propName = propDef.getName();
            String paramName = paramPrefix + propName;
            boolean secure = propDef.isSecure();
            boolean isPropSheetRef = (propDef.getType() == PropDefType.PROP_SHEET_REF);
            String newValue;

            if (propDef.isHidden()) {
                // hidden props are not read from the request
                hiddenProps.add(propName);
                continue;
            }

            if (secure) {
                // The stored value goes to Form.getPasswordAndConfirm with the parameter name;
                // with no sheet or no stored value it gets null.
                PropValue oldPValue = (propSheet == null ? null : propSheet.getPropValueObject(propName));
                String oldValue = (oldPValue == null ? null : oldPValue.getValue());
                newValue = Form.getPasswordAndConfirm(request, errors, paramName, oldValue);
            }
            else if (propDef.getType().isMultiValued()) {
                String[] selectedValues = Form.getValues(request, paramName);
                // An absent selection and an empty one both become null, not an empty string.
                if (selectedValues == null || selectedValues.length == 0) {
                    newValue = null;
                }
                else {
                    // Selections "a" and "b" are stored as "a,b".
                    newValue = StringUtils.join(selectedValues, ",");
                }
            }
            else if (isPropSheetRef) {
                // The unprefixed request-wide "bindPropertyCheckbox" flag applies to every
                // PROP_SHEET_REF prop. With prefix "p_", name "ref" and the flag "true", the value
                // comes from "p_ref-property".
                boolean checked = Boolean.valueOf(Form.get(request, "bindPropertyCheckbox"));
                if (checked) {
                    newValue = Form.get(request, paramName + "-property");
                }
                else {
                    newValue = Form.get(request, paramName);
                }
            }
            else {
                newValue = Form.get(request, paramName);
            }

            // An unchecked HTML checkbox submits no parameter, so a null CHECKBOX value is
            // recorded as "false"; other types keep null in the map.
            if (newValue == null && propDef.getType() == PropDefType.CHECKBOX) {
                newValue = Boolean.FALSE.toString();
            }

            propMap.put(propName, newValue);
            readPropNames.add(propName);
        }

        // only do the following if we're given a propSheet
        if (propSheet != null) {
            // clear out all the property values that were not read
            // according to the PropSheetDef (hidden properties don't get set)
            for (String name : propSheet.getPropValueNames()) {
                // Names in neither set belong to no PropDef and are set to null; hidden values
                // stay as they are.
                if (!readPropNames.contains(name) && !hiddenProps.contains(name)) {
                    propSheet.setPropValue(name, null);
                }
            }

            validatePropSheet(propSheet, paramPrefix, errors, ignoreValidationSet);
        }

        return propMap;
    }

    public static Map<String, String> readPropertyValues(HttpServletRequest request,
            String paramPrefix, PropSheetDef propSheetDef, PropSheet propSheet, FormErrors errors) {
        return readPropertyValues(request, paramPrefix, propSheetDef, propSheet, errors, null);
    }

    /**
     * Writes values onto propSheet, which must be non-null and supplies its own PropSheetDef.
     * Unlike the map variant, prefixed request parameters that the def does not name are kept and
     * copied onto the sheet as extra props.
     */
    public static void readPropertyValues(HttpServletRequest request, String paramPrefix,
            PropSheet propSheet, FormErrors errors, Set<String> ignoreValidationSet) {

        Set<String> readPropNames = new HashSet<String>();
        Set<String> hiddenProps = new HashSet<String>();

        Set<String> requestProps = new HashSet<String>();
        // Strips the prefix, so "p_extra" with prefix "p_" becomes "extra".
        for (String requestProp : Form.getParameterNamesStartingWith(request, paramPrefix)) {
            requestProps.add(requestProp.substring(paramPrefix.length()));
        }

        // read prop values according to def, do secure and value checks as necessary

        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        List<PropDef> propDefList = propSheetDef.getPropDefList();

        // Holds the full names of companion parameters, the password confirm and "-property"
        // fields, so the extra-props pass below does not store them as props.
        List<String> confirmList = new ArrayList<String>();

        for (PropDef propDef : propDefList) {
            String propName = propDef.getName();
            String paramName = paramPrefix + propName;
            boolean secure = propDef.isSecure();
            boolean isCheckBox = propDef.getType() == PropDefType.CHECKBOX;
            boolean isPropSheetRef = propDef.getType() == PropDefType.PROP_SHEET_REF;

            String newValue;

            if (propDef.isHidden()) {
                // hidden props are not read from the request
                hiddenProps.add(propName);
                continue;
            }

            if (secure) {
                PropValue oldPValue = propSheet.getPropValueObject(propName);
                String oldValue = (oldPValue == null ? null : oldPValue.getValue());
                newValue = Form.getPasswordAndConfirm(request, errors, paramName, oldValue);
                // With prefix "p_" and name "pwd", this adds "p_pwdConfirm".
                confirmList.add(paramName + "Confirm");
            }
            else if (propDef.getType().isMultiValued()) {
                String[] selectedValues = Form.getValues(request, paramName);
                if (selectedValues == null || selectedValues.length == 0) {
                    newValue = null;
                }
                else {
                    newValue = StringUtils.join(selectedValues, ",");
                }
            }
            else {
                newValue = Form.get(request, paramName);
            }

            // A missing value becomes "" here, so every visible prop the def covers is written.
            // For a checkbox, "" then becomes "false".
            if (newValue == null) {
                newValue = "";
            }

            if (secure) {
                propSheet.setSecurePropValue(propName, newValue);
            }
            else if (isCheckBox) {
                // Boolean.valueOf accepts only "true", ignoring case; any other text, including
                // "", stores "false".
                propSheet.setPropValue(propName, Boolean.valueOf(newValue).toString());
            }
            else if (isPropSheetRef) {
                // The "-property" companion is excluded from extra props whether or not the bind
                // flag is set.
                confirmList.add(paramName + "-property");
                boolean checked = Boolean.valueOf(Form.get(request, "bindPropertyCheckbox"));
                if (checked) {
                    newValue = Form.get(request, paramName + "-property");
                }
                propSheet.setPropValue(propName, newValue);
            }
            else {
                propSheet.setPropValue(propName, newValue);
            }

            readPropNames.add(propName);
        }

        // clear out all the property values that were not read
        // according to the PropSheetDef and that are missing from request

        for (String name : propSheet.getPropValueNames()) {
            // A sheet value is cleared only when no def names it and the request did not send it
            // under the prefix; the ones the request sent are rewritten in the next loop.
            if (!readPropNames.contains(name) && !hiddenProps.contains(name)
                    && !requestProps.contains(name)) {
                propSheet.setPropValue(name, null);
            }
        }

        // reset and add missing props from request

        for (String name : requestProps) {
            // Companion fields are skipped. For example, "p_pwdConfirm" appears in requestProps as
            // "pwdConfirm" and is dropped because confirmList holds "p_pwdConfirm".
            if (!readPropNames.contains(name) && !hiddenProps.contains(name)
                    && !confirmList.contains((paramPrefix + name))) {
                propSheet.setPropValue(name, request.getParameter(paramPrefix + name));
            }
        }

        // Runs after all writes, so the validator sees the submitted values together with any
        // extra props.
        validatePropSheet(propSheet, paramPrefix, errors, ignoreValidationSet);

    }

    public static void readPropertyValues(HttpServletRequest request, String paramPrefix,
            PropSheet propSheet, FormErrors errors) {
        readPropertyValues(request, paramPrefix, propSheet, errors, null);
    }

    public static void validatePropSheet(PropSheet propSheet, String paramPrefix, FormErrors errors) {
        validatePropSheet(propSheet, paramPrefix, errors, null);
    }

    /**
     * Each validator message is keyed by prop name and is attached to paramPrefix plus that name,
     * so it lands on the matching form input. Names in ignoreValidationSet are dropped; a null set
     * drops none.
     */
    private static void validatePropSheet(PropSheet propSheet, String paramPrefix,
            FormErrors errors, Set<String> ignoreValidationSet) {
        // do propSheet custom validation if necessary
        Map<String, String> customMessages = new PropSheetDefValidator().validate(propSheet);
        for (Map.Entry<String, String> fieldError : customMessages.entrySet()) {
            String propName = fieldError.getKey();
            if (ignoreValidationSet != null && ignoreValidationSet.contains(propName)) {
                continue;
            }
            String paramName = paramPrefix + propName;
            errors.addFieldError(paramName, fieldError.getValue());
        }
    }
}
