package com.torrotix.ubuild.web.rest.template.sourceconfig;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefValidator;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateProperty;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.ubuild.web.rest.properties.PropSheetJSONRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 *  This class is responsible for taking a {@link SourceConfigTemplate} and turning into a JSON
 *  representation of the object.
 *
 */
public class SourceConfigTemplateJSONRenderer extends BaseJSONRenderer {

    /**
     * This returns a simple JSON representation for a specified source config template
     *
     * @param   sourceConfigTemplate The source config template for which to find a JSON representation
     * @return  The JSON represenation for the source config template
     * @throws  JSONException Error generating JSON
     */
    public JSONObject toSimpleJSON(SourceConfigTemplate sourceConfigTemplate) throws JSONException {
        // The template is expected to always carry a source config, because its work-dir script
        // and prop sheet are read below without a null check.
        JSONObject json = new JSONObject();
        SourceConfig sourceConfig = sourceConfigTemplate.getSourceConfig();

        // add source config template properties
        put(json, "id", sourceConfigTemplate.getId());
        // Only the plugin id is written. When a template is created, "plugin" is read back as an
        // id and resolved to the latest installed version of that plugin, not to a particular
        // version.
        put(json, "plugin", sourceConfigTemplate.getPlugin().getPluginId());
        put(json, "name", sourceConfigTemplate.getName());
        put(json, "description", sourceConfigTemplate.getDescription());

        // add source config properties
        put(json, "work-dir-script", sourceConfig.getWorkDirScript().getId());
        PropSheetJSONRenderer propSheetRenderer = new PropSheetJSONRenderer();
        // The same PropSheetJSONRenderer turns "plugin-properties" back into a map during create
        // and update, so the two formats must stay in step.
        put(json, "plugin-properties", propSheetRenderer.toJSON(sourceConfig.getPropSheet()));

        // put template's properties
        put(json, "properties", propertiesToJSON(sourceConfigTemplate.getPropertyList()));

        // The location is a server-relative path built from the template id.
        put(json, "location", "/rest2/sourceTemplates/" + sourceConfigTemplate.getId());
        return json;
    }

    /**
     * This returns an extended JSON representation for a specified source config template
     *
     * @param   sourceConfigTemplate The source config template for which to find a JSON representation
     * @return  The JSON represenation for the source config template
     * @throws  JSONException Error generating JSON
     * @throws  PersistenceException Error during datastore restore
     */
    JSONObject toExtendedJSON(SourceConfigTemplate sourceConfigTemplate) throws JSONException, PersistenceException {
        JSONObject json = toSimpleJSON(sourceConfigTemplate);
        // Permission is checked once. Delete is offered only when the caller can edit and the
        // template also reports itself deletable.
        boolean canEdit = Authority.getInstance().hasPermission(sourceConfigTemplate, UBuildAction.SOURCE_TEMPLATE_EDIT);

        JSONObject securityJson = new JSONObject();
        put(securityJson, "canEdit", canEdit);
        put(securityJson, "canDelete", (canEdit && sourceConfigTemplate.isDeletable()));
        put(json, "security", securityJson);
        return json;
    }

    /**
     * This returns the extended JSON records for the specified source config templates
     * 
     * @param sourcConfigTemplates The list of all source config templates to turn into JSON
     * @param recordCount the total number of records to display in the table
     * @return A JSON object representing the source config templates
     * @throws JSONException Error generating JSON
     * @throws PersistenceException Error during datastore restore
     */
    public JSONObject getRecordsJSON(List<SourceConfigTemplate> sourcConfigTemplates, int recordCount) throws JSONException, PersistenceException {
        JSONObject result = new JSONObject();
        JSONArray records = sourceConfigTemplateListToExtendedJSON(sourcConfigTemplates);
        // Integer.MIN_VALUE means the total is unknown, and in that case "totalRecords" is left
        // out instead of being sent as a number.
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);

        return result;
    }

    /**
     * Turns a list of source config templates into a JSONArray with their values in the format required by the API
     *
     * @param  sourceConfigTemplates The list of source config template to convert to a JSON array
     * @return The JSON array with the values of the specified source config templates
     * @throws JSONException Error generating JSON
     */
    public JSONArray sourceConfigTemplateListToJSON(List<SourceConfigTemplate> sourceConfigTemplates) throws JSONException {
        JSONArray array = new JSONArray();

        for (SourceConfigTemplate template : sourceConfigTemplates) {
            array.put(toSimpleJSON(template));
        }
        return array;
    }

    /**
     * Turns a list of source config templates into a JSONArray with their values in the format required by the API.
     * Extended info includes all source config template security info.
     *
     * @param  sourceConfigTemplates The list of source config template to convert to a JSON array
     * @return The JSON array with the values of the specified source config templates
     * @throws JSONException Error generating JSON
     * @throws PersistenceException Error during datastore restore
     */
    public JSONArray sourceConfigTemplateListToExtendedJSON(List<SourceConfigTemplate> sourceConfigTemplates) throws JSONException, PersistenceException {
        JSONArray array = new JSONArray();

        for (SourceConfigTemplate template : sourceConfigTemplates) {
            array.put(toExtendedJSON(template));
        }

        return array;
    }

    /**
     * Creates a new source config template from JSON and returns the new source config template
     *
     * @param json The json that specifies the new source config template.
     * @return The new source config template
     */
    public SourceConfigTemplate createSourceConfigTemplate(JSONObject json) throws Exception {
        // get source config template properties
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");

        // get source config properties
        String pluginId = getJSONString(json, "plugin");
        // A missing or non-numeric "work-dir-script" fails here with a NumberFormatException,
        // before anything is restored or stored.
        Long workDirScriptId = Long.valueOf(getJSONString(json, "work-dir-script"));
        JSONArray pluginProperties = json.getJSONArray("plugin-properties");

        // get template properties
        JSONArray properties = json.getJSONArray("properties");

        // Nothing has been stored yet, so an unknown plugin id leaves no partial records behind.
        SourcePlugin plugin = (SourcePlugin) PluginFactory.getInstance().getLatestPluginVersion(pluginId);
        if (plugin == null) {
            throw new Exception(TranslateMessage.translate("SourcePluginNotFoundError", pluginId));
        }

        WorkDirScript script = WorkDirScriptFactory.getInstance().restore(workDirScriptId);
        PropSheetJSONRenderer propSheetRenderer = new PropSheetJSONRenderer();
        Map<String, String> sourcePropMap = propSheetRenderer.toMap(pluginProperties);
        // The source config takes the template's name. Validation runs before the work-dir script
        // is set and before store(), so invalid plugin properties store nothing.
        SourceConfig sourceConfig = new SourceConfig(null, name, plugin, sourcePropMap);
        validatePluginProperties(sourcePropMap, sourceConfig);
        sourceConfig.setWorkDirScript(script);
        sourceConfig.store();

        // The source config is stored first because the template points at it. A single commit at
        // the end makes both visible together.
        SourceConfigTemplate sourceConfigTemplate = new SourceConfigTemplate(name, plugin);
        sourceConfigTemplate.setDescription(description);
        sourceConfigTemplate.setSourceConfig(sourceConfig);
        propertiesFromJSON(sourceConfigTemplate, properties);
        sourceConfigTemplate.store();
        UnitOfWork.getCurrent().commit();

        return sourceConfigTemplate;
    }

    /**
     * Updates an existing source config template
     *
     * @param sourceConfigTemplate The source config template to be updated
     * @param json The json that specifies the updated source config template
     * @throws JSONException Error generating JSON
     * @throws PersistenceException Error during datastore restore
     */
    public void updateSourceConfigTemplate(SourceConfigTemplate sourceConfigTemplate, JSONObject json) throws JSONException, PersistenceException {
        // get source config template properties
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");

        // get source config properties
        Long workDirScriptId = Long.valueOf(getJSONString(json, "work-dir-script"));
        JSONArray pluginProperties = json.getJSONArray("plugin-properties");

        // get template properties
        JSONArray properties = json.getJSONArray("properties");

        WorkDirScript script = WorkDirScriptFactory.getInstance().restore(workDirScriptId);
        SourceConfig sourceConfig = sourceConfigTemplate.getSourceConfig();
        sourceConfig.setWorkDirScript(script);

        PropSheetJSONRenderer propSheetRenderer = new PropSheetJSONRenderer();
        Map<String, String> sourcePropMap = propSheetRenderer.toMap(pluginProperties);
        PropSheet propSheet = sourceConfig.getPropSheet();
        // Values in the map are written onto the sheet, and then every sheet value whose name is
        // absent from the map, or maps to null, is dropped. The sheet ends up holding exactly the
        // submitted plugin properties.
        propSheet.setPropValues(sourcePropMap);

        // remove any deleted properties
        for (PropValue value : propSheet.getPropValueList()) {
            if (sourcePropMap.get(value.getName()) == null) {
                propSheet.removePropValue(value);
            }
        }

        // Validation runs after the removals, so it checks the sheet as it will be stored.
        validatePluginProperties(sourcePropMap, sourceConfig);
        sourceConfig.store();

        sourceConfigTemplate.setName(name);
        sourceConfigTemplate.setDescription(description);

        // set new properties and get names of properties that exist (also updates existing properties)
        List<String> propNames = propertiesFromJSON(sourceConfigTemplate, properties);
        // remove any deleted properties (not found in propNames)
        for (SourceConfigTemplateProperty prop : sourceConfigTemplate.getPropertyList()) {
            if (!propNames.contains(prop.getName())) {
                sourceConfigTemplate.removeProperty(prop);
            }
        }
        sourceConfigTemplate.store();
        UnitOfWork.getCurrent().commit();
    }

    /**
     * Checks that the plugin property values supplied by the user satisfy the plugin property definitions.
     * An exception is thrown if any of the user supplied property values do not satisfy the property definitions.
     *
     * @param pluginProps The plugin property values set by the user
     * @param sourceConfig The source config that is created as a consequence of updating the source config template
     *
     * @throws RuntimeException if the plugin property values do not satisfy the plugin property defintions
     */
    private void validatePluginProperties(Map<String, String> pluginProps, SourceConfig sourceConfig) {
        List<String> missingProps = new ArrayList<String>();
        PropSheet propSheet = sourceConfig.getPropSheet();
        // The validator's messages are dropped. Only the names of the failing properties are
        // reported.
        Map<String, String> customMessages = new PropSheetDefValidator().validate(propSheet);
        for (Map.Entry<String, String> fieldError : customMessages.entrySet()) {
            String propName = fieldError.getKey();

            // we ignore the repo property as users cannot set its value through the Source Config Template page
            if (!"repo".equals(propName)) {
                missingProps.add(propName);
            }
        }

        if (!missingProps.isEmpty()) {
            // The failing names are joined with ", ", so ["branch", "url"] becomes "branch, url".
            StringBuilder builder = new StringBuilder(missingProps.get(0));

            for (int i = 1; i < missingProps.size(); i++) {
                builder.append(", " + missingProps.get(i));
            }

            throw new RuntimeException(TranslateMessage.translate("SourceConfigTemplateCreationException", builder.toString()));
        }
    }

    /**
     * Takes a list of source config template properties and turns them into JSON
     *
     * @param properties The list of properties to convert into JSON
     * @return The JSONArray with the JSON properties for the specified source config template properties
     * @throws JSONException Error generating JSON
     */
    private JSONArray propertiesToJSON(List<SourceConfigTemplateProperty> properties) throws JSONException {
        JSONArray array = new JSONArray();
        for (SourceConfigTemplateProperty property : properties) {
            JSONObject json = new JSONObject();
            put(json, "name", property.getName());
            put(json, "label", property.getLabel());
            put(json, "description", property.getDescription());
            put(json, "display-type", property.getInterfaceType().getName());
            put(json, "scripted", property.isScriptedValue());

            // only put allowed-values field for select boxes
            if (property.getInterfaceType().equals(PropertyInterfaceTypeEnum.MULTI_SELECT)
                    || property.getInterfaceType().equals(PropertyInterfaceTypeEnum.SELECT)) {
                String value = null;
                if (property.isScriptedValue()) {
                    value = property.getAllowedValuesScript();
                }
                else {
                    // Fixed values are joined with "," (for example {"a", "b"} becomes "a,b").
                    // propertiesFromJSON splits on "," when reading them back, so a value that
                    // contains a comma comes back as two values.
                    String[] allowedValues = property.getAllowedValues();
                    value = allowedValues[0];
                    for (int i = 1; i < allowedValues.length; i++) {
                        value += ("," + allowedValues[i]);
                    }
                }
                put(json, "allowed-values", value);
            }
            put(json, "required", property.isRequired());

            // Scripted properties expose their value script as the default. Other properties
            // expose the displayed value of the stored property value.
            String value = null;
            if (property.isScriptedValue()) {
                value = property.getValueScript();
            }
            else {
                value = property.getPropertyValue().getDisplayedValue();
            }
            put(json, "default-value", value);
            array.put(json);
        }
        return array;
    }

    /**
     * Takes JSON properties and sets them as properties on the specified source config template.
     * Creates any properties that don't already exist and updates any existing properties.
     *
     * @param sourceConfigTemplate The source config template to set the properties of.
     * @param propertiesJson The JSON representing properties to set on the source config template.
     * @return A List of names of the properties that were created or updated.
     * @throws JSONException Error generating JSON
     */
    private List<String> propertiesFromJSON(SourceConfigTemplate sourceConfigTemplate, JSONArray propertiesJson) throws JSONException {
        List<String> propNames = new ArrayList<String>();

        for (int i = 0; i < propertiesJson.length(); i++) {
            JSONObject json = propertiesJson.getJSONObject(i);
            String name = getJSONString(json, "name");
            String label = getJSONString(json, "label");
            String description = getJSONString(json, "description");
            PropertyInterfaceTypeEnum displayType = PropertyInterfaceTypeEnum.getEnum(getJSONString(json, "display-type"));
            // Boolean.valueOf is true only for "true" in any letter case. Anything else, including
            // a missing field, gives false.
            boolean isScripted = Boolean.valueOf(getJSONString(json, "scripted"));
            boolean isRequired = Boolean.valueOf(getJSONString(json, "required"));
            // The value is stored as secure only for the Text (secure) display type.
            boolean isSecure = displayType.equals(PropertyInterfaceTypeEnum.TEXT_SECURE);

            // Properties are matched by name, so an existing property is updated in place. Its
            // display type is set only when a new property is constructed here, so a changed
            // "display-type" does not alter an existing property's type.
            SourceConfigTemplateProperty property = sourceConfigTemplate.getProperty(name);
            if (property == null) {
                property = new SourceConfigTemplateProperty(name, displayType);
            }
            property.setLabel(label);
            property.setDescription(description);
            property.setRequired(isRequired);

            if (displayType.equals(PropertyInterfaceTypeEnum.MULTI_SELECT) || displayType.equals(PropertyInterfaceTypeEnum.SELECT)) {
                // "allowed-values" is read only for Select and Multi-Select; for other display
                // types it is ignored.
                String allowedValues = getJSONString(json, "allowed-values");
                if (isScripted) {
                    property.setAllowedValuesScript(allowedValues);
                }
                else {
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
            // Every listed property is added back, whether it is new or existing, and its name is
            // recorded so that updateSourceConfigTemplate keeps it.
            sourceConfigTemplate.addProperty(property);
            propNames.add(name);
        }
        return propNames;
     }

    /**
     * This returns the usage for the {@link SourceConfigTemplate} specified
     *
     * @param   sourceConfigs The list of source configs using the source config template
     * @param recordCount the total number of records to display in the table
     * @return  A JSON object representing the source configs
     * @throws  JSONException Error generating JSON
     */
    public JSONObject getUsageRecordsJSON(List<SourceConfig> sourceConfigs, int recordCount) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray records = sourceConfigListToJSON(sourceConfigs);
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);

        return result;
    }

    /**
     * Turns a list of source configs into a JSONArray with their values in the format required by the API
     *
     * @param   sourceConfigs The list of source configs to convert to a JSON array
     * @return  The JSON array with the source configs
     * @throws  JSONException Error generating JSON
     */
    private JSONArray sourceConfigListToJSON(List<SourceConfig> sourceConfigs) throws JSONException {
        JSONArray array = new JSONArray();

        for (SourceConfig project : sourceConfigs) {
            array.put(sourceConfigToJSON(project));
        }
        return array;
    }

    /**
     * Turns a source config into a JSONObject, including various properties in the format required by the API
     *
     * @param sourceConfig The source config to convert to JSON
     * @return  The JSON object with the source config information
     * @throws  JSONException Error generating JSON
     */
    private JSONObject sourceConfigToJSON(SourceConfig sourceConfig) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "id", sourceConfig.getId());
        put(json, "name", sourceConfig.getName());
        put(json, "description", sourceConfig.getDescription());
        // "processId" is the workflow id of the source config's build profile.
        put(json, "processId", sourceConfig.getBuildProfile().getWorkflowId());
        return json;
    }
}
