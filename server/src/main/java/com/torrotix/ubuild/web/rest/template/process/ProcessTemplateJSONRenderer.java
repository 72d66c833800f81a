/*
 * Converts process templates (WorkflowTemplate) to and from JSON for the REST layer, and renders
 * workflows for usage listings. toSimpleJSON builds the base object; toExtendedJSON adds edit and
 * delete permission flags; the list and paged methods build on one or the other.
 * createProcessTemplate and updateProcessTemplate read the same keys that toSimpleJSON writes,
 * apply them through the shared artifact-set and property helpers, then store the template and
 * commit the current UnitOfWork. The "type" value ties the two directions together: "Build" means
 * an originating template, which is the only kind whose artifact-set configuration is written or
 * read.
 */
package com.torrotix.ubuild.web.rest.template.process;

import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatterns;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Inherits put and getJSONString from BaseJSONRenderer, which every method here uses to write and
 * read keys.
 */
public class ProcessTemplateJSONRenderer extends BaseJSONRenderer {

    /**
     * Example: an originating template with id 7 gets "type" "Build", an
     * "artifact-set-configuration" array and "location" "/rest2/buildProcessTemplates/7". A
     * non-originating one gets "Secondary", no artifact sets and a "secondaryProcessTemplates/"
     * location.
     */
    public JSONObject toSimpleJSON(
            WorkflowTemplate processTemplate)
            throws JSONException {
        
        boolean isOriginating = processTemplate.isOriginating();
        
        JSONObject json = new JSONObject();
        
        put(json, "id", processTemplate.getId());
        put(json, "name", processTemplate.getName());
        put(json, "type", isOriginating ? "Build" : "Secondary");
        put(json, "description", processTemplate.getDescription());
        put(json, "active", processTemplate.isActive());
        
        // Only the workflow definition's id is written, not the definition itself.
        put(json, "workflow", processTemplate.getWorkflowDefinition().getId());
        
        put(json, "properties", propertiesToJSON(processTemplate.getPropertyList()));
        
        if (isOriginating) {
            put(json,
                    "artifact-set-configuration",
                    artifactSetsToJSON(processTemplate.getArtifactDeliverPatterns()));
        }
        
        put(json,
                "location",
                "/rest2/" + (isOriginating ? "buildProcessTemplates/" : "secondaryProcessTemplates/")
                    + processTemplate.getId());

        return json;
    }
    
    /**
     * Runs a separate permission check for each template it renders. "canDelete" is true only when
     * the user may edit and the template reports itself deletable.
     */
    JSONObject toExtendedJSON(WorkflowTemplate processTemplate)
            throws JSONException,
            PersistenceException {
        
        JSONObject json = toSimpleJSON(processTemplate);
        
        boolean canEdit = Authority.getInstance()
                .hasPermission(processTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        JSONObject securityJson = new JSONObject();
        put(securityJson, "canEdit", canEdit);
        put(securityJson, "canDelete", (canEdit && processTemplate.isDeletable()));
        put(json, "security", securityJson);

        return json;
    }

    /**
     * Get JSON used when there is a request for paged process template information: the
     * records and, when known, the total record count.
     * 
     * @param templates - The list of templates to include in the returned JSON
     * @param recordCount - The record count to include in the returned JSON
     * 
     * @throws JSONException
     * @throws PersistenceException
     */
    JSONObject getRecordsJSON(
            List<WorkflowTemplate> templates,
            int recordCount)
            throws JSONException,
            PersistenceException {

        JSONObject result = new JSONObject();
        
        JSONArray records = processTemplateListToExtendedJSON(templates);
        
        // Integer.MIN_VALUE is the caller's sign that the total is unknown, so the key is left out
        // instead of being written with that value.
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        
        put(result, "records", records);
        
        return result;
    }

    
    /**
     * Simple form for each template, in list order; an empty list gives an empty array.
     */
    public JSONArray processTemplateListToJSON(
            List<WorkflowTemplate> templates)
            throws JSONException {
        
        JSONArray array = new JSONArray();
        for (WorkflowTemplate template : templates) {
            array.put(toSimpleJSON(template));
        }
        
        return array;
    }
    
    
    /**
     * Extended form, in list order, so each element also carries the "security" block.
     */
    public JSONArray processTemplateListToExtendedJSON(
            List<WorkflowTemplate> templates)
            throws JSONException, PersistenceException {
        
        JSONArray array = new JSONArray();
        for (WorkflowTemplate template : templates) {
            array.put(toExtendedJSON(template));
        }
        
        return array;
    }
    
    /**
     * Fails with JSONException before anything is stored if "active" is missing or not a boolean,
     * or if "properties" is missing; "artifact-set-configuration" is required only when "type" is
     * "Build". Any other "type", including none, creates a secondary template.
     */
    public WorkflowTemplate createProcessTemplate(JSONObject json)
            throws JSONException,
            PersistenceException {

        WorkflowTemplate processTemplate = null;

        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        boolean active = json.getBoolean("active");
        String type = getJSONString(json, "type");
        boolean isOriginating = StringUtils.equals(type, "Build");

        JSONArray artifactSets = null;
        if (isOriginating) {
            artifactSets = json.getJSONArray("artifact-set-configuration");
        }

        JSONArray properties = json.getJSONArray("properties");

        // A new workflow definition with the template's name is stored before the template, which
        // references it.
        WorkflowDefinition workflowDef = new WorkflowDefinition(name);
        workflowDef.store();

        processTemplate = new WorkflowTemplate(name, isOriginating);
        processTemplate.setDescription(description);
        processTemplate.setActive(active);
        processTemplate.setWorkflowDefinition(workflowDef);
        
        artifactSetsFromJSON(processTemplate, artifactSets);
        propertiesFromJSON(processTemplate, properties);

        // The template is stored and the current unit of work committed here, so the creation is
        // persisted before the method returns.
        processTemplate.store();
        UnitOfWork.getCurrent().commit();

        return processTemplate;
    }
    
    /**
     * Unlike create, "active" is optional here and keeps the current value when absent. For a type
     * other than "Build" the artifact array stays null, so the existing artifact configuration is
     * left unchanged.
     */
    public void updateProcessTemplate(WorkflowTemplate processTemplate, JSONObject json)
            throws JSONException, PersistenceException {

        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        boolean active = json.optBoolean("active", processTemplate.isActive());
        String type = getJSONString(json, "type");
        boolean isOriginating = StringUtils.equals(type, "Build");

        JSONArray artifactSets = null;
        if (isOriginating) {
            artifactSets = json.getJSONArray("artifact-set-configuration");
        }
        JSONArray properties = json.getJSONArray("properties");

        processTemplate.setName(name);
        processTemplate.setDescription(description);
        processTemplate.setActive(active);

        artifactSetsFromJSON(processTemplate, artifactSets);

        // check for old properties to remove
        List<String> propNames = propertiesFromJSON(processTemplate, properties);
        // Example: with stored properties A, B and C and a request listing A and C, B is removed.
        // Names are compared exactly.
        for (WorkflowTemplateProperty p : processTemplate.getPropertyList()) {
            if (!propNames.contains(p.getName())) {
                processTemplate.removeProperty(p);
            }
        }

        processTemplate.store();
        UnitOfWork.getCurrent().commit();
    }

    /**
     * Writes the same four keys that artifactSetsFromJSON reads, so the output can be sent back on
     * create or update.
     */
    private JSONArray artifactSetsToJSON(
            List<ArtifactDeliverPatterns> artifactSetPatterns) throws JSONException {
        JSONArray array = new JSONArray();

        for (ArtifactDeliverPatterns patterns : artifactSetPatterns) {
            JSONObject json = new JSONObject();
            put(json, "artifact-set", patterns.getArtifactSet().getName());
            put(json, "base-dir", patterns.getBaseDirectory());
            put(json, "includes", patterns.getArtifactPatternsString());
            put(json, "excludes",  patterns.getArtifactExcludePatternsString());

            array.put(json);
        }

        return array;
    }

    /**
     * Adds or updates only: an artifact set already configured on the template gets its base
     * directory and patterns overwritten, a new one gets a pattern created, and sets missing from
     * the array are left in place. A null array changes nothing.
     */
    private void artifactSetsFromJSON(WorkflowTemplate processTemplate, JSONArray array)
            throws JSONException,
            PersistenceException {

        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);

            String setName = getJSONString(json, "artifact-set");
            String baseDir = getJSONString(json, "base-dir");
            String includes = getJSONString(json, "includes");
            String excludes = getJSONString(json, "excludes");

            ArtifactSet set = ArtifactSetFactory.getInstance().restoreForName(setName);

            List<ArtifactDeliverPatterns> artifactDeliverPatterns = processTemplate.getArtifactDeliverPatterns();
            ArtifactDeliverPatterns pattern = null;
            for (ArtifactDeliverPatterns artifactDeliverPattern : artifactDeliverPatterns) {
                // Matching is by the artifact set restored from its name, compared with equals
                // against each existing pattern's set.
                if (artifactDeliverPattern.getArtifactSet().equals(set)) {
                    pattern = artifactDeliverPattern;
                    break;
                }
            }
            if (pattern == null) {
                pattern = processTemplate.createArtifactDeliverPattern(set);
            }

            pattern.setBaseDirectory(baseDir);
            pattern.setArtifactPatterns(includes);
            pattern.setArtifactExcludePatterns(excludes);
        }
    }

    /**
     * Writes the keys that propertiesFromJSON reads back, with booleans written as JSON booleans.
     */
    private JSONArray propertiesToJSON(
            List<WorkflowTemplateProperty> properties) throws JSONException {
        JSONArray array = new JSONArray();

        for (WorkflowTemplateProperty property : properties) {
            JSONObject json = new JSONObject();

            put(json, "name", property.getName());
            put(json, "label", property.getLabel());
            put(json, "description", property.getDescription());
            put(json, "runtime", property.isUserMayOverride());
            put(json, "display-type", property.getInterfaceType().getName());
            put(json, "scripted", property.isScriptedValue());

            // add allowed values
            if (property.getInterfaceType().equals(PropertyInterfaceTypeEnum.MULTI_SELECT)
                    || property.getInterfaceType().equals(PropertyInterfaceTypeEnum.SELECT)) {

                String value = null;
                if (property.isScriptedValue()) {
                    value = property.getAllowedValuesScript();
                } else {
                    String[] allowedValues = property.getAllowedValues();
                    value = StringUtils.join(allowedValues, ",");
                }

                put(json, "allowed-values", value);
            }

            put(json, "required", property.isRequired());

            // The default value is the value script for scripted properties and the displayed
            // value for the rest.
            String value = null;
            if (property.isScriptedValue()) {
                value = property.getValueScript();
            } else {
                value = property.getPropertyValue().getDisplayedValue();
            }
            
            put(json, "default-value", value);

            array.put(json);
        }

        return array;
    }

    /**
     * Returns the names of the properties it processed, in array order; updateProcessTemplate uses
     * that list to remove properties left out of the request.
     */
    private List<String> propertiesFromJSON(WorkflowTemplate processTemplate, JSONArray array)
            throws JSONException {
        List<String> propNames = new ArrayList<String>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);

            String name = getJSONString(json, "name");
            String label = getJSONString(json, "label");
            String description = getJSONString(json, "description");
            // Boolean.valueOf is true only for the text "true" in any case; null or any other text
            // gives false. "scripted" and "required" below follow the same rule.
            boolean userMayOverride = Boolean.valueOf(getJSONString(json, "runtime"));
            
            PropertyInterfaceTypeEnum displayType =
                PropertyInterfaceTypeEnum.getEnum(getJSONString(json, "display-type"));
            
            boolean isScripted = Boolean.valueOf(getJSONString(json, "scripted"));
            boolean isRequired = Boolean.valueOf(getJSONString(json, "required"));
            // TEXT_SECURE properties have their plain default value stored with the secure flag
            // set.
            boolean isSecure = displayType.equals(PropertyInterfaceTypeEnum.TEXT_SECURE);
            
            // An existing property with the same name is updated in place. The display type
            // reaches only the constructor, so an existing property keeps its interface type,
            // although the incoming display type still decides whether allowed values are read.
            WorkflowTemplateProperty property = processTemplate.getProperty(name);
            if (property == null) {
                property = new WorkflowTemplateProperty(name, displayType);
            }

            property.setLabel(label);
            property.setDescription(description);
            property.setUserMayOverride(userMayOverride);
            property.setRequired(isRequired);

            if (displayType.equals(PropertyInterfaceTypeEnum.MULTI_SELECT)
                    || displayType.equals(PropertyInterfaceTypeEnum.SELECT)) {
                String allowedValues = getJSONString(json, "allowed-values");
                if (isScripted) {
                    property.setAllowedValuesScript(allowedValues);
                }
                else {
                    // Splitting on commas reverses the join in propertiesToJSON. Example: "a,b"
                    // becomes {"a","b"}.
                    property.setAllowedValues(allowedValues.split(","));
                }
            }

            String value = getJSONString(json, "default-value");
            if (isScripted) {
                property.setValueScript(value);
            } else {
                property.setPropertyValue(value, isSecure);
            }

            processTemplate.addProperty(property);
            propNames.add(name);
        }

        return propNames;
    }

    /**
     * Same "totalRecords"/"records" shape as getRecordsJSON, with the same Integer.MIN_VALUE rule,
     * but for workflows.
     */
    public JSONObject getUsageRecordsJSON(List<Workflow> processes, int recordCount) throws JSONException {
        JSONObject result = new JSONObject();
        
        JSONArray records = processListToJson(processes);
        
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        
        put(result, "records", records);
        
        return result;
    }

    private JSONArray processListToJson(List<Workflow> processes) throws JSONException {
        JSONArray array = new JSONArray();
        
        for (Workflow project : processes) {
            array.put(processToJson(project));
        }
        
        return array;
    }
    
    /**
     * Writes only id, name, description and active for each workflow.
     */
    private JSONObject processToJson(Workflow process) throws JSONException {
        JSONObject json = new JSONObject();
        
        put(json, "id", process.getId());
        put(json, "name", process.getName());
        put(json, "description", process.getDescription());
        put(json, "active", process.isActive());
        
        return json;
    }
}
