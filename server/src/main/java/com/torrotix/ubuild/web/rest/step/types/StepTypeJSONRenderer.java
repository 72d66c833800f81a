/*
 * Turns step types into JSON for the step REST resources. A listing gets a short summary per
 * StepSelection, and a single step gets an array of field descriptors that a client can render as
 * a form. Plugin steps get a shared working-directory field followed by their plugin's declared
 * properties. Built-in steps get a name field plus hard-coded fields picked by the config's simple
 * class name. Every descriptor goes through createJSONForField, so all share the same keys, and
 * allowed-values is added only for selection types.
 */
package com.torrotix.ubuild.web.rest.step.types;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.web.admin.step.StepSelection;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StepTypeJSONRenderer extends BaseJSONRenderer {
    
    /**
     * Instance-level shorthands for the PropDefType constants used when building field
     * descriptors.
     */
    private final PropDefType CHECKBOX = PropDef.PropDefType.CHECKBOX;
    private final PropDefType MULTI_SELECT = PropDef.PropDefType.MULTI_SELECT;
    private final PropDefType SELECT = PropDef.PropDefType.SELECT;
    private final PropDefType TEXT = PropDef.PropDefType.TEXT;
    
    /**
     * The location joins the step's path name and selection name with a slash under /rest2/steps/.
     * For path name A and name B it is /rest2/steps/A/B, while step-path holds only A.
     */
    JSONObject toSimpleJSON(StepSelection step) throws JSONException {
        JSONObject json = new JSONObject();
        
        String name = step.getSelectionName();
        String path = step.getPathName() + "/" + name;
        
        put(json, "step-name", name);
        put(json, "step-path", step.getPathName());
        put(json, "description", step.getDescription());
        put(json, "location", "/rest2/steps/" + path);
        
        return json;
    }

    /**
     * The working-directory offset field always comes first. It is followed by one descriptor per
     * property definition, in the order the plugin's property sheet lists them.
     */
    JSONArray toSimpleJSON(PluginCommand plugin) throws JSONException {
        JSONArray array = new JSONArray();
        
        addCommonProperties(array);
        
        PropSheetDef propSheetDef = plugin.getPropSheetDef();
        List<PropDef> propDefs = propSheetDef.getPropDefList();
        for (PropDef propDef : propDefs) {
            array.put(toPropertyJSON(propDef));
        }
        
        return array;
    }
    
    /**
     * Copies the definition's name, label, type, description, required flag, default and allowed
     * value labels into a field descriptor. The labels appear in the output only for SELECT and
     * MULTI_SELECT types.
     */
    JSONObject toPropertyJSON(PropDef propDef) throws JSONException {
        PropDefType type = propDef.getType();
        
        JSONObject json = createJSONForField(propDef.getName(), propDef.getLabel(), type,
                propDef.getDescription(), propDef.isRequired(),
                propDef.getDefaultValue(), propDef.getAllowedValueLabels());
        
        return json;
    }
    
    void addCommonProperties(JSONArray array) throws JSONException {
        // The field is plain text, not required and empty by default. Its label is fixed, while
        // its description is translated.
        JSONObject workDirOffset = createJSONForField("workDirOffset", "Working Directory Offset",
                TEXT, TranslateMessage.translate("WorkDirOffsetDesc2"), false, "", null);
        array.put(workDirOffset);
    }

    /**
     * The name field is always first and required. Extra fields are chosen by an exact,
     * case-sensitive match on the simple class name, and any other built-in step gets the name
     * field alone.
     */
    JSONArray toSimpleJSON(String className) throws Exception {
        JSONArray array = new JSONArray();
        
        JSONObject name = createJSONForField("name", "Name", TEXT,
                "A short, descriptive name for this step.", true, "", null);
        array.put(name);
        
        // The "Get Changelog" step.
        if (className.equals("GetChangelogSourcePluginMetaStepConfig")) {
            // The start status choices are the names of the statuses StatusFactory restores, in
            // the order returned, so the list tracks the statuses present when the request runs.
            Status[] statusList = StatusFactory.getInstance().restoreAll();
            List<String> statusStrings = new ArrayList<String>();
            for (Status status : statusList) {
                statusStrings.add(status.getName());
            }
            
            JSONObject status = createJSONForField("statusName", "Start Status", SELECT, 
                    TranslateMessage.translate("ChangelogStepStartStatusDesc"), false, "", statusStrings);
            JSONObject stampPattern = createJSONForField("stampValue", "Start Stamp Pattern", TEXT,
                    TranslateMessage.translate("ChangelogStepStartStampPatternDesc"), false, "", null);
            // The default is the string "true", not a boolean, because the default-value parameter
            // is a String.
            JSONObject saveChanges = createJSONForField("persistingChanges", "Save Changes In Database", 
                    CHECKBOX, TranslateMessage.translate("SaveChangesInDatabaseDesc"), false, "true", null);
            
            array.put(status);
            array.put(stampPattern);
            array.put(saveChanges);
        }
        // The "Label" step.
        else if (className.equals("LabelSourcePluginMetaStepConfig")) {
            JSONObject label = createJSONForField("label-string", "Label String", TEXT,
                    TranslateMessage.translate("LabelStepLabelScriptDesc"), false, "", null);
            JSONObject message = createJSONForField("message", "Message", TEXT,
                    TranslateMessage.translate("LabelStepMessageDesc"), false, "", null);
            array.put(label);
            array.put(message);
        }
        // The "Populate Workspace" step.
        else if (className.equals("PopulateWorkspaceSourcePluginMetaStepConfig")) {
            JSONObject date = createJSONForField("date-string", "Date String", TEXT,
                    TranslateMessage.translate("PopulateStepDateStringDesc2"), false, "", null);
            array.put(date);
        }

        return array;
    }
    
    /**
     * Builds the keys name, label, property-type, description, required and default-value.
     * allowedValuesList is read only for SELECT and MULTI_SELECT, and for those types it must be
     * non-null, since a for-each over a null list throws NullPointerException. Other types may
     * pass null.
     */
    private JSONObject createJSONForField(String name, String label, PropDefType type,
            String description, boolean required, String defaultValue,
            List<String> allowedValuesList) throws JSONException {
        
        JSONObject json = new JSONObject();
        put(json, "name", name);
        put(json, "label", label);
        put(json, "property-type", type);
        put(json, "description", description);
        put(json, "required", required);
        put(json, "default-value", defaultValue);
        
        if (SELECT.equals(type) || MULTI_SELECT.equals(type)) {
            JSONArray allowedValues = new JSONArray();
            
            for (String value : allowedValuesList) {
                // Each allowed value is wrapped as an object with a single value key. For example,
                // values X and Y become [{value: X}, {value: Y}].
                JSONObject allowedValue = new JSONObject();
                put(allowedValue, "value", value);
                allowedValues.put(allowedValue);
            }
            
            put(json, "allowed-values", allowedValues);
        }
        
        return json;
    }
}
