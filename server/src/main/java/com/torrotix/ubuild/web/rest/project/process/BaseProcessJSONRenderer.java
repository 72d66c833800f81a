/*
 * Converts process (workflow) properties between domain objects and JSON arrays in both
 * directions. Templated properties are plain name/value pairs handed to TemplatedWorkflowHelper.
 * Ordinary properties carry a runtime flag, and when users may override them they get label,
 * display type, allowed values and default value as well. propertiesFromJSON reads the same field
 * names that propertiesToJSON writes. runtimePropertiesToJSON instead computes effective states
 * through a helper and encrypts the values of secure text properties.
 */
package com.torrotix.ubuild.web.rest.project.process;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.workflow.ComputedWorkflowPropertyState;
import com.torrotix.ubuild.domain.workflow.ComputedWorkflowPropertyStateMap;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;
import com.torrotix.ubuild.domain.workflow.TemplatedWorkflowHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.WorkflowUserOverrideablePropertyHelper;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.web.rest.SecureObjectJSONRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BaseProcessJSONRenderer extends SecureObjectJSONRenderer {

    public BaseProcessJSONRenderer() {
    }

    public JSONArray templatedPropertiesToJSON(Workflow process)
            throws JSONException {
        JSONArray array = new JSONArray();

        // The order of the output follows getPropertyNames, and each value is the displayed form
        // of the stored property value.
        String[] props = process.getPropertyNames();
        for (String prop : props) {
            JSONObject obj = new JSONObject();
            obj.put("name", prop);
            obj.put("value", process.getPropertyValue(prop).getDisplayedValue());
            array.put(obj);
        }

        return array;
    }

    public void templatedPropertiesFromJSON(Workflow process, WorkflowTemplate template, Project project, JSONArray array)
            throws Exception {

        // If a name repeats in the array, only its last value is kept, because a later put
        // overwrites the map entry.
        Map<String, String> propMap = new HashMap<String, String>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            String propName = getJSONString(obj, "name");
            String propValue = getJSONString(obj, "value");

            propMap.put(propName, propValue);
        }

        // The collected name/value map is applied to the process together with the template and
        // project in one call.
        new TemplatedWorkflowHelper().setWorkflowProperties(process, template, project, propMap);
    }

    public JSONArray propertiesToJSON(List<WorkflowProperty> properties) throws JSONException {
        JSONArray array = new JSONArray();
        for (WorkflowProperty property : properties) {
            JSONObject json = new JSONObject();
            put(json, "name", property.getName());
            put(json, "description", property.getDescription());
            // runtime records whether users may override the property, and it decides which of the
            // two field sets below is written.
            put(json, "runtime", property.isUserMayOverride());

            // Fixed properties expose only their current displayed value.
            if(!property.isUserMayOverride()) {
                put(json, "value", property.getPropertyValue().getDisplayedValue());
            }
            else {
                put(json, "label", property.getLabel());
                put(json, "display-type", property.getInterfaceType().getName());
                put(json, "saveToBuildConfig", property.isSaveToBuildConfig());
                put(json, "scripted", property.isScriptedValue());

                // Only SELECT and MULTI_SELECT properties get allowed-values. A scripted property
                // sends its script text, and otherwise the list is joined with commas, so
                // {"a","b","c"} becomes "a,b,c".
                if (property.getInterfaceType().equals(PropertyInterfaceTypeEnum.MULTI_SELECT)
                        || property.getInterfaceType().equals(PropertyInterfaceTypeEnum.SELECT)) {
                    String value = null;

                    if (property.isScriptedValue()) {
                        value = property.getAllowedValuesScript();
                    }
                    else {
                        String[] allowedValues = property.getAllowedValues();
                        // Starts from the first allowed value and prefixes each later one with a
                        // comma, so there is no trailing comma.
                        value = allowedValues[0];

                        for (int i = 1; i < allowedValues.length; i++) {
                            value += "," + allowedValues[i];
                        }
                    }

                    put(json, "allowed-values", value);
                }

                put(json, "required", property.isRequired());

                String value = null;
                // For scripted properties, default-value carries the value script rather than a
                // computed value.
                if (property.isScriptedValue()) {
                    value = property.getValueScript();
                }
                else {
                    value = property.getPropertyValue().getDisplayedValue();
                }

                put(json, "default-value", value);
            }

            array.put(json);
        }

        return array;
    }

    public List<String> propertiesFromJSON(Workflow process, JSONArray array)
            throws JSONException {
        List<String> propNames = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);

            String name = getJSONString(json, "name");
            String description = getJSONString(json, "description");
            // Boolean.valueOf gives true only for "true" ignoring case; null or any other text
            // gives false, making the property fixed.
            boolean userMayOverride = Boolean.valueOf(getJSONString(json, "runtime"));

            // An existing property with this name is updated in place, and otherwise a new one is
            // created. addProperty below is called in both cases.
            WorkflowProperty property = process.getProperty(name);
            if (!userMayOverride) {
                if (property == null) {
                    // A newly created fixed property always gets the TEXT interface type.
                    property = new WorkflowProperty(name, PropertyInterfaceTypeEnum.TEXT);
                }

                String value = getJSONString(json, "value");

                property.setDescription(description);
                // Writing false here also turns an existing runtime property into a fixed one.
                property.setUserMayOverride(userMayOverride);
                property.setValue(value);
            }
            else {
                String label = getJSONString(json, "label");
                PropertyInterfaceTypeEnum displayType = PropertyInterfaceTypeEnum.getEnum(
                        getJSONString(json, "display-type"));
                boolean saveToBuildConfig =
                        Boolean.valueOf(getJSONString(json, "saveToBuildConfig"));
                boolean isScripted = Boolean.valueOf(getJSONString(json, "scripted"));
                boolean isRequired = Boolean.valueOf(getJSONString(json, "required"));
                // Only the TEXT_SECURE display type marks the stored default value as secure.
                boolean isSecure = displayType.equals(PropertyInterfaceTypeEnum.TEXT_SECURE);

                // An existing property keeps its own interface type, because displayType is used
                // only to create new properties and to choose the branches below.
                if (property == null) {
                    // The value is set further below
                    property = new WorkflowProperty(name, displayType);
                }

                property.setDescription(description);
                property.setUserMayOverride(userMayOverride);
                property.setSaveToBuildConfig(saveToBuildConfig);
                property.setLabel(label);
                property.setRequired(isRequired);

                if (displayType.equals(PropertyInterfaceTypeEnum.MULTI_SELECT)
                        || displayType.equals(PropertyInterfaceTypeEnum.SELECT)) {
                    String allowedValues = getJSONString(json, "allowed-values");

                    if (isScripted) {
                        property.setAllowedValuesScript(allowedValues);
                    }
                    else {
                        // Plain allowed values are split on commas, which reverses the join in
                        // propertiesToJSON: "a,b,c" gives three values.
                        property.setAllowedValues(allowedValues.split(","));
                    }
                }

                String value = getJSONString(json, "default-value");
                if (isScripted) {
                    property.setValueScript(value);
                }
                else {
                    property.setPropertyValue(value, isSecure);
                }
            }

            process.addProperty(property);
            // The returned list holds every processed name in array order, repeats included.
            propNames.add(name);
        }

        return propNames;
    }

    /**
     * Translate the process's user-overridable properties into a JSONArray.
     * Values of secure properties are encrypted.
     * @param process
     * @return - the JSONArray of properties/values
     * @throws Exception
     */
    public JSONArray runtimePropertiesToJSON(Workflow process)
            throws Exception {

        JSONArray array = new JSONArray();
        WorkflowUserOverrideablePropertyHelper propHelper = new WorkflowUserOverrideablePropertyHelper(process);
        // An empty selection map means the field states are computed with no user-selected values.
        Map<String, String> name2SelectedValue = new HashMap<String, String>();

        ComputedWorkflowPropertyStateMap propStateMap =
                propHelper.calculateAllFieldStates(name2SelectedValue);
        for (Map.Entry<String, ComputedWorkflowPropertyState> entry : propStateMap.entrySet()) {
            JSONObject json = new JSONObject();
            String name = entry.getKey();
            ComputedWorkflowPropertyState propState = entry.getValue();
            ProcessLevelPropertyTemplate property = propState.getPropertyTemplate();

            // Properties users may not override are skipped, so the array holds only runtime
            // properties.
            if (property.isUserMayOverride()) {
                put(json, "name", name);
                put(json, "description", property.getDescription());
                put(json, "label", property.getLabel());
                put(json, "display-type", property.getInterfaceType().getName());
                put(json, "saveToBuildConfig", property.isSaveToBuildConfig());
                put(json, "scripted", property.isScriptedValue());

                // Unlike propertiesToJSON, allowed values are written for any multi-valued
                // interface type and come from the computed state rather than the template.
                if (property.getInterfaceType().isMultiValued()) {
                put(json, "allowed-values", StringUtil.join(propState.getAllowedValues(), ','));
                }

                // String.valueOf turns a null value into the text "null" instead of throwing.
                String value = String.valueOf(propState.getValue());
                // Encryption runs after String.valueOf, so a missing value is encrypted as the
                // text "null".
                if (property.getInterfaceType().isTextSecure()) {
                    value = CryptStringUtil.encrypt(value);
                }
                put(json, "required", property.isRequired());
                put(json, "default-value", value);

                array.put(json);
            }
        }

        return array;
    }
}
