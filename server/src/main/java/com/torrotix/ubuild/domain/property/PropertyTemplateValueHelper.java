package com.torrotix.ubuild.domain.property;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.workflow.DynamicPropertyEvaluationException;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The two helpers are shared across calls, and some paths here reconfigure them with setProperty
 * for the template being handled.
 */
public class PropertyTemplateValueHelper {
    
    final ScriptedWorkflowPropertyHelper scriptedHelper;
    final JobExecutionWorkflowPropertyHelper jobExecHelper;
    
    public PropertyTemplateValueHelper(ScriptedWorkflowPropertyHelper scriptedHelper, JobExecutionWorkflowPropertyHelper jobExecHelper) {
        this.scriptedHelper = scriptedHelper;
        this.jobExecHelper = jobExecHelper;
    }
    
    /**
     * Construct the property value to be persisted or stored for the value. If the property template is scripted then
     * it obtains the default value from the scripted property. If propertyTemplate is checkbox, properly format
     * the boolean. If the property template is secure, value=****, and the existing value is defined, that value
     * is used.<br>
     * <br>
     * Checks: required, allowed values, secure
     *
     * @param propertyTemplate
     * @param value
     * @param userOverrideable
     * @param existingProperty the {@link Property} which corresponds to the {@link PropertyTemplate}. This can be null.
     * @return
     */
    public PropertyValue getPropertyValue(PropertyTemplate propertyTemplate, String value, boolean userOverrideable, Property existingProperty)
        throws PropertyTemplateValueException {
        String name = propertyTemplate.getName();
        String label = (propertyTemplate.getLabel() != null) ? propertyTemplate.getLabel() : name;

        // Get a default in case this is a secure text field and we need a value
        String defaultValue = getDefaultValue(propertyTemplate, value);
        // The default above is taken from the raw value, before checkbox normalization, because it
        // checks for the "****" mask. existingProperty may be null.
        String existingValue = (existingProperty == null) ? null : existingProperty.getValue();
        
        if (userOverrideable) {
            // Normalize checkbox values to a boolean string
            if (propertyTemplate.getInterfaceType().isCheckbox()) {
                // Any value other than a case-insensitive "true", including null, becomes "false",
                // so a checkbox never fails the required check below.
                value = Boolean.valueOf(value).toString();
            }
            
            // Check allowable values
            if (value != null && propertyTemplate.isScriptedValue() && 
                propertyTemplate.getInterfaceType().isMultiValued() && propertyTemplate.getAllowedValuesScript() != null) {
                // When there is an allowed-values script, the script's output is used. Otherwise
                // the static list is checked, but only if it is non-empty.
                validateScriptedProperty(propertyTemplate, value);
            }
            else if (value != null && propertyTemplate.getInterfaceType().isMultiValued() &&
                     propertyTemplate.getAllowedValues() != null && propertyTemplate.getAllowedValues().length > 0) {
                validateAllowedValues(propertyTemplate, value);
            }
            
            // Check required
            if (StringUtils.isEmpty(value) && propertyTemplate.isRequired()) {
                // Null and "" both count as missing. This runs after normalization.
                throw new PropertyTemplateValueException(name, label + " is a required field");
            }

        }
        else {
            // Evaluate dynamic values
            if (propertyTemplate.isScriptedValue()) {
                // The helper is pointed at this template before its value is evaluated.
                value = propertyTemplate.getPropertyValue().getValue();
                this.scriptedHelper.setProperty(propertyTemplate);
                try {
                    value = this.scriptedHelper.determineValue();
                }
                catch (Exception e) {
                    throw new PropertyTemplateValueException(name, 
                        "Error occurred evaluating propertyTemplate " + label + ": " + e.getMessage());
                }
            }
            else if (propertyTemplate.isJobExecutionValue()) {
                // As above, jobExecHelper is pointed at this template before evaluation.
                // Non-overridable templates that are neither scripted nor job-execution keep the
                // submitted value.
                value = propertyTemplate.getPropertyValue().getValue();
                this.jobExecHelper.setProperty(propertyTemplate);
                try {
                    value = this.jobExecHelper.determineValue();
                }
                catch (Exception e) {
                    throw new PropertyTemplateValueException(name,
                        "Error occurred evaluating propertyTemplate " + label + ": " + e.getMessage());
                }
            }
        }
        
        // Secure fields always have their value set to value="****" if set
        if (propertyTemplate.isSecure() && (value != null) && "****".equals(value)) {
            // The "****" mask never gets stored. Example: a secure field submitted as "****" with
            // an existing value keeps that value; with no existing value it falls back to the
            // template default.
            if (existingValue != null) {
                // If the value has been defined on the property (not this property template) then use it
                value = existingValue;
            }
            else {
                // Otherwise use the property template's default value if it exists
                value = defaultValue;
            }
        }
        if (value == null) {
            // A null value becomes "", so the returned PropertyValue never holds null.
            value = "";
        }

        return new PropertyValue(value, propertyTemplate.isSecure());
    }
    
    /**
     * Checks the selected values against the allowed values computed by the property's script.
     *
     * @param propertyTemplate
     * @param value
     * @throws PropertyTemplateValueException
     */
    void validateScriptedProperty(PropertyTemplate propertyTemplate, String value)
        throws PropertyTemplateValueException {
        String name = propertyTemplate.getName();
        String label = (propertyTemplate.getLabel() != null) ? propertyTemplate.getLabel() : name;
        // Insertion order is kept, so the error names the first disallowed value in the user's
        // order.
        Set<String> selectedValues = new LinkedHashSet<String>();
        
        if (propertyTemplate.getInterfaceType().isMultiSelect() && !StringUtil.isEmpty(value)) {
            // An empty value is not split. It is added as "" and skipped by the isEmpty check
            // below.
            Collections.addAll(selectedValues, value.split(",+"));
        }
        else {
            selectedValues.add(value);
        }

        String[] allowedValues = null;
        // The helper is pointed at this template before its allowed values are evaluated.
        this.scriptedHelper.setProperty(propertyTemplate);
        try {
            allowedValues = this.scriptedHelper.determineAllowedValues();
        }
        catch (Exception e) {
            throw new PropertyTemplateValueException(name, "Error occurred evaluating propertyTemplate " + label + ": " + e.getMessage());
        }
        List<String> allowedValueList = Arrays.asList(allowedValues);
        for (String val : selectedValues) {
            // Empty pieces are ignored. For example, ",a" splits to {"", "a"}, and only "a" is
            // checked.
            if (!val.isEmpty() && !allowedValueList.contains(val)) {
                throw new PropertyTemplateValueException(name, val + " is not an allowed value for " + label);
            }
        }
    }
    
    /**
     * Checks the selected values against the property template's allowed values.
     *
     * @param propertyTemplate
     * @param value
     * @throws PropertyTemplateValueException
     */
    void validateAllowedValues(PropertyTemplate propertyTemplate, String value)
        throws PropertyTemplateValueException {
        String name = propertyTemplate.getName();
        String label = (propertyTemplate.getLabel() != null) ? propertyTemplate.getLabel() : name;
        Set<String> selectedValues = new LinkedHashSet<String>();
        
        if (propertyTemplate.getInterfaceType().isMultiSelect()) {
            // Runs of commas count as one separator. value is non-null here because the caller
            // checks it.
            Collections.addAll(selectedValues, value.split(",+"));
        }
        else {
            selectedValues.add(value);
        }
        
        List<String> allowedValues = Arrays.asList(propertyTemplate.getAllowedValues());

        for (String val : selectedValues) {
            if (!val.isEmpty()) {
                if (!allowedValues.contains(val)) {
                    throw new PropertyTemplateValueException(name, val + " is not an allowed value for " + label);
                }
            }
        }
    }

    /**
     * Obtain the default value of a propertyTemplate, evaluating dynamic properties if it is a secure text field
     * with a masked value
     *
     * @param propertyTemplate
     * @param value
     * @return
     * @throws PropertyTemplateValueException
     */
    String getDefaultValue(PropertyTemplate propertyTemplate, String value) throws PropertyTemplateValueException {
        // getPropertyValue() must be non-null for every template passed here.
        String defaultValue = propertyTemplate.getPropertyValue().getValue();
        // Dynamic evaluation happens only for secure text fields submitted as the "****" mask.
        // Only DynamicPropertyEvaluationException is wrapped; other exceptions propagate.
        if (propertyTemplate.getInterfaceType().isTextSecure() && "****".equals(value)) {
            // If defined on the propertyTemplate, use that value, otherwise evaluate dynamic properties
            if (propertyTemplate.isScriptedValue()) {
                this.scriptedHelper.setProperty(propertyTemplate);
                try {
                    defaultValue = this.scriptedHelper.determineValue();
                }
                catch (DynamicPropertyEvaluationException e) {
                    throw new PropertyTemplateValueException(propertyTemplate.getName(),
                            "Error evaluating default value of scripted property "
                                    + propertyTemplate.getLabel() + ": " + e.getMessage());
                }
            }
            else if (propertyTemplate.isJobExecutionValue()) {
                this.jobExecHelper.setProperty(propertyTemplate);
                try {
                    defaultValue = this.jobExecHelper.determineValue();
                }
                catch (DynamicPropertyEvaluationException e) {
                    throw new PropertyTemplateValueException(propertyTemplate.getName(),
                            "Error evaluating default value of scripted property "
                                    + propertyTemplate.getLabel() + ": " + e.getMessage());
                }
            }
        }
        return defaultValue;
    }

}
