/*
 * Converts project templates, their properties, pre-process settings and the projects that use a
 * template into Jettison JSON for REST responses, and applies JSON request bodies back onto
 * templates. On the read side, toSimpleJSON builds on preProcessConfigToJSON and propertiesToJSON,
 * toExtendedJSON adds permission flags, and the list and records methods wrap either form. On the
 * write side, createProjectTemplate and updateProjectTemplate read the body and pass its arrays to
 * preProcessConfigFromJSON and propertiesFromJSON, with teamsFromJSON used only on create, then
 * commit the current UnitOfWork. updatProjectTemplateProperty edits one property and can push a
 * changed default into projects built from the template. The class declares no fields, so calls
 * share no state beyond the domain objects passed in.
 */
package com.torrotix.ubuild.web.rest.template.project;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.PreProcessConfig;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectTemplateJSONRenderer extends BaseJSONRenderer {

    /**
     * Builds the basic view of a template without any permission data: identity, active flag,
     * description, security resource id, the nested pre-process object, the property array and a
     * REST location path built from the id.
     */
    JSONObject toSimpleJSON(ProjectTemplate projectTemplate) 
    throws JSONException, PersistenceException {
        JSONObject json = new JSONObject();
        put(json, "id", projectTemplate.getId());
        put(json, "name", projectTemplate.getName());
        // Written with json.put directly rather than the inherited put helper used for the other
        // keys.
        json.put("active", projectTemplate.isActive());
        put(json, "description", projectTemplate.getDescription());
        put(json, "resourceId", projectTemplate.getSecurityResourceId());
        put(json, "build-pre-process", 
                preProcessConfigToJSON(projectTemplate.getPreProcessConfig()));
        put(json, "properties", propertiesToJSON(projectTemplate.getPropertyList()));
        put(json, "location", "/rest2/templates/" + projectTemplate.getId());
        return json;
    }
    
    /**
     * Extends the simple view with a "security" object computed for the current Authority, so the
     * result depends on who is asking.
     */
    JSONObject toExtendedJSON(ProjectTemplate projectTemplate) 
    throws JSONException, PersistenceException {
        JSONObject json = toSimpleJSON(projectTemplate);
        
        // security permissions for the object
        Authority authority = Authority.getInstance();
        boolean canEdit = authority.hasPermission(projectTemplate, 
                UBuildAction.PROJECT_TEMPLATE_EDIT);
        JSONObject securityJson = new JSONObject();
        put(securityJson, "canEdit", canEdit);
        // Deleting is offered only when the caller may edit and the template itself reports it is
        // deletable; a template with edit rights but isDeletable false gives canEdit true,
        // canDelete false.
        put(securityJson, "canDelete", canEdit && projectTemplate.isDeletable());
        put(json, "security", securityJson);
        
        return json;
    }
    
    /**
     * Wraps the extended views in a paged-table shape with "records" and an optional
     * "totalRecords".
     */
    JSONObject getRecordsJSON(List<ProjectTemplate> templates, int recordCount) 
    throws JSONException, PersistenceException {
        JSONObject result = new JSONObject();
        JSONArray records = projectTemplateListToExtendedJSON(templates);
        // Integer.MIN_VALUE serves as a "no count" marker: passing it leaves totalRecords out of
        // the result entirely, while any other value, including 0 or negatives, is written.
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);
        return result;
    }
    
    /**
     * Simple views only, in the list's order; an empty list gives an empty array.
     */
    public JSONArray projectTemplateListToJSON(List<ProjectTemplate> templates) 
    throws JSONException, PersistenceException {
        JSONArray array = new JSONArray();
        for (ProjectTemplate template : templates) {
            array.put(toSimpleJSON(template));
        }
        return array;
    }
    
    /**
     * Same as projectTemplateListToJSON but each element also carries the security flags, so each
     * template triggers a permission check.
     */
    public JSONArray projectTemplateListToExtendedJSON(List<ProjectTemplate> templates) 
    throws JSONException, PersistenceException {
        JSONArray array = new JSONArray();
        for (ProjectTemplate template : templates) {
            array.put(toExtendedJSON(template));
        }
        return array;
    }
    
    /**
     * All three arrays are read with getJSONArray, so a body missing "build-pre-process",
     * "properties" or "teams" fails with a JSONException before any template is built.
     */
    public ProjectTemplate createProjectTemplate(JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        JSONArray preProcessConfig = json.getJSONArray("build-pre-process");
        JSONArray properties = json.getJSONArray("properties");
        JSONArray teams = json.getJSONArray("teams");
        
        ProjectTemplate projectTemplate = new ProjectTemplate(name);
        projectTemplate.setDescription(description);
        
        // Pre-process settings are written into the config object the new template already owns
        // rather than a separately built one.
        preProcessConfigFromJSON(projectTemplate.getPreProcessConfig(), preProcessConfig);
        propertiesFromJSON(projectTemplate, properties);
        teamsFromJSON(projectTemplate, teams);
        
        // The template is stored before the unit of work is committed; committing first would
        // persist nothing for this new object.
        projectTemplate.store();
        UnitOfWork.getCurrent().commit();
        return projectTemplate;
    }
    
    /**
     * Unlike creation, teams are not read here and store is not called; the template is assumed to
     * be already persistent, so committing the unit of work is what saves the changes.
     */
    public void updateProjectTemplate(ProjectTemplate projectTemplate, 
            JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        JSONArray preProcessConfig = json.getJSONArray("build-pre-process");
        // "active" is optional: when absent the template keeps its current state instead of
        // defaulting to false.
        boolean active = json.optBoolean("active", projectTemplate.isActive());
        JSONArray properties = json.getJSONArray("properties");
        
        projectTemplate.setName(name);
        projectTemplate.setDescription(description);
        projectTemplate.setActive(active);
        preProcessConfigFromJSON(projectTemplate.getPreProcessConfig(), preProcessConfig);
        // propertiesFromJSON creates or updates every property in the body and returns their names
        // in body order, which drives the delete and reorder passes below.
        List<String> propNames = propertiesFromJSON(projectTemplate, properties);
        
        // remove any deleted properties
        for(ProjectTemplateProperty property : projectTemplate.getPropertyList()) {
            // Any property whose name was not in the body is removed, so the body must list every
            // property to keep, not just the changed ones.
            if(propNames.contains(property.getName()) == false) {
                projectTemplate.removeProperty(property);
            }
        }
        
        // re-order the modified properties
        int index = 0;
        // Moves each property to the position of its name in the body. Example: current order [a,
        // b], body order [b, a]: at index 0, b sits at 1, so it is removed and reinserted at 0,
        // giving [b, a]; at index 1, a already sits at 1 and is left alone.
        for (String propName : propNames) {
            ProjectTemplateProperty prop = projectTemplate.getProperty(propName);
            // Move property to the given array index
            if (index != projectTemplate.getPropertyIndex(prop)) {
                // A reference is kept so the same object can be reinserted after removal.
                ProjectTemplateProperty tempProp = prop;
                projectTemplate.removeProperty(prop);
                projectTemplate.addProperty(index, tempProp);
            }
            index++;
        }
        
        UnitOfWork.getCurrent().commit();
    }
    
    /**
     * Produces one JSON object per property, in list order; it also serves single-property
     * responses through toExtendedPropertyJSON.
     */
    public JSONArray propertiesToJSON(List<ProjectTemplateProperty> properties) 
    throws JSONException, PersistenceException {
        JSONArray array = new JSONArray();
        for (ProjectTemplateProperty property : properties) {
            JSONObject json = new JSONObject();
            put(json, "name", property.getName());
            put(json, "label", property.getLabel());
            put(json, "description", property.getDescription());
            put(json, "display-type", property.getInterfaceType().getName());
            put(json, "required", property.isRequired());
            put(json, "scripted", property.isScriptedValue());
            put(json, "pluginType", property.getPluginType());
            
            String val = "";
            // The value type is chosen by precedence: scripted wins over job execution, and
            // anything else counts as defined, so a property flagged both scripted and
            // job-execution reports "scripted".
            if (property.isScriptedValue()) {
                val = "scripted";
            } else if (property.isJobExecutionValue()) {
                val = "jobExecution";
            } else { // Defined
                val = "defined";
            }
            put(json, "valueType", val);
            
            // Allowed values are emitted only for select and multi-select display types; a
            // scripted list sends its script text, otherwise the fixed values are joined with
            // commas, e.g. ["x","y"] becomes "x,y".
            if(property.getInterfaceType().equals(PropertyInterfaceTypeEnum.MULTI_SELECT)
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
            
            String value = null;
            // For scripted properties the "default-value" field carries the value script rather
            // than a displayed value.
            if (property.isScriptedValue()) {
                value = property.getValueScript();
            } else {
                value = property.getPropertyValue().getDisplayedValue();
            }
            put(json, "default-value", value);
            
            // Job-execution properties expose the ids of their agent pool and job; the filter is
            // cast to AgentPoolFilter, so this output assumes the filter was created as a pool
            // filter, as updatProjectTemplateProperty does.
            if (property.isJobExecutionValue()) {
                Long agentPoolId = ((AgentPoolFilter) 
                        property.getJobExecutionAgentFilter()).getAgentPool().getId();
                put(json, "agentPool", agentPoolId);
                
                Long jobId = property.getJobExecutionJobConfig().getId();
                put(json, "job", jobId);
            }
            
            array.put(json);
        }
        return array;
    }
    
    /**
     * Upserts properties by name: an existing property of that name is edited in place, otherwise
     * a new one is created with the given display type. An existing property keeps its original
     * interface type even if "display-type" differs. Boolean fields go through Boolean.valueOf, so
     * only a case-insensitive "true" yields true; absent or other text gives false.
     */
    private List<String> propertiesFromJSON(ProjectTemplate projectTemplate, JSONArray array) 
    throws JSONException {
        List<String> propNames = new ArrayList<String>();
        
        for(int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String name = getJSONString(json, "name");
            String label = getJSONString(json, "label");
            String description = getJSONString(json, "description");
            PropertyInterfaceTypeEnum displayType = 
                PropertyInterfaceTypeEnum.getEnum(getJSONString(json, "display-type"));
            boolean isScripted = 
                Boolean.valueOf(getJSONString(json, "scripted"));
            boolean isRequired = 
                Boolean.valueOf(getJSONString(json, "required"));
            // Only the TEXT_SECURE display type marks the stored default value as secure.
            boolean isSecure = displayType.equals(PropertyInterfaceTypeEnum.TEXT_SECURE);
            
            ProjectTemplateProperty property = projectTemplate.getProperty(name);
            if(property == null) {
                property = new ProjectTemplateProperty(name, displayType);
            }
            
            property.setLabel(label);
            property.setDescription(description);
            property.setRequired(isRequired);
             
            if(displayType.equals(PropertyInterfaceTypeEnum.MULTI_SELECT) ||
                    displayType.equals(PropertyInterfaceTypeEnum.SELECT)) {
                String allowedValues = getJSONString(json, "allowed-values");
                if (isScripted) {
                    property.setAllowedValuesScript(allowedValues);
                } else {
                    // Allowed values are split on bare commas without trimming, so "a, b" stores
                    // "a" and " b".
                    property.setAllowedValues(allowedValues.split(","));
                }
            }
            
            String value = getJSONString(json, "default-value");
            if (isScripted) {
                property.setValueScript(value);
            } else {
                property.setPropertyValue(value, isSecure);
            }
            
            // addProperty is called for reused properties as well as new ones.
            projectTemplate.addProperty(property);
            propNames.add(name);
        }
        
        return propNames;
    }
    
    /**
     * Applies a property editor form to one template property. An existing property is looked up
     * by "oldName", so renames work; the value type decides whether a job/agent pool, a default
     * value, or scripts are stored. The unit of work is not committed here.
     */
    public ProjectTemplateProperty updatProjectTemplateProperty(ProjectTemplate projectTemplate, 
            JSONObject json) throws JSONException, PersistenceException {
        boolean isNew = Boolean.valueOf(getJSONString(json, "isNew"));
        String oldName = getJSONString(json, "oldName");
        String name = getJSONString(json, "name");
        
        String label = getJSONString(json, "label"); 
        String description = getJSONString(json, "description"); 
        String displayType = getJSONString(json, "display-type"); 
        String valueType = getJSONString(json, "valueType"); 
        String required = getJSONString(json, "required"); 
        String pluginType = getJSONString(json, "pluginType"); 
        String propertyGroup = getJSONString(json, "propertyGroup"); 
        String allowedValues = getJSONString(json, "allowedValues");
        String allowedValuesScript = getJSONString(json, "allowedValuesScript");
        String defaultAgentPool = getJSONString(json, "defaultAgentPool");
        String defaultCheckbox = getJSONString(json, "defaultValueCheckbox");
        String defaultValues = getJSONString(json, "defaultValues");
        String defaultValueText = getJSONString(json, "defaultValueText");
        String defaultValueTextArea = getJSONString(json, "defaultValueTextArea");
        String valueScript = getJSONString(json, "defaultValueTextArea");
        String agentPoolStr = getJSONString(json, "agentPool");
        String jobIdStr = getJSONString(json, "job");
        
        //
        // value is the property's default string value for the TemplateProperty.
        //
        String value = null;
        boolean applyNewDefaultValue = false;
        
        String[] allowedValuesList = null;
        PropertyInterfaceTypeEnum type = 
                PropertyInterfaceTypeEnum.getEnum(displayType);
        AgentFilter agentFilter = null;
        JobConfig jobConfig = null;
        // Allowed values arrive one per line; the split also strips whitespace around each line
        // break, so "x \r\n y" gives ["x", "y"].
        final Pattern NEW_LINE_PATTERN = Pattern.compile("\\s*(?:\r\n|\r|\n)\\s*");
        
        if(allowedValues != null) {
            allowedValuesList = NEW_LINE_PATTERN.split(allowedValues);
        }
        
        ProjectTemplateProperty property = null;
        // For an existing property the lookup uses the old name; if no property has that name,
        // property stays null and the later calls on it fail.
        if(isNew == false) {
            property = projectTemplate.getProperty(oldName);
        }
        
        // Job-execution values need numeric "agentPool" and "job" ids; non-numeric text makes
        // Long.valueOf throw NumberFormatException. No default value is chosen on this path, so
        // value stays null.
        if (valueType.equals("jobExecution")) {
            Long agentPoolId = Long.valueOf(agentPoolStr);
            AgentPool agentPool = AgentPoolFactory.getInstance().restore(agentPoolId);
            agentFilter = new AgentPoolFilter(agentPool);
            Long jobId = Long.valueOf(jobIdStr);
            jobConfig = JobConfigFactory.getInstance().restore(jobId);
        } else if (!valueType.equals("scripted")) {
            // A changed default is pushed to projects only for existing properties whose interface
            // type changes; new properties have no projects to update.
            if(isNew == true
                || property.getInterfaceType().equals(type) == false) {
                // new property or the property type has changed
                applyNewDefaultValue = true;
            }
            
            // Each display type reads its default from a different form field; select, text and
            // secure text share "defaultValueText", and integration-plugin properties store the
            // property group name as their value.
            if (type.isAgentPool()) {
                value = defaultAgentPool;
            } else if (type.isCheckbox()) {
                value = defaultCheckbox;
            } else if (type.isIntegrationPlugin()) {
                value = propertyGroup;
            } else if (type.isMultiSelect()) {
                value = defaultValues;
            } else if (type.isSelect()) {
                value = defaultValueText;
            } else if (type.isText()) {
                value = defaultValueText;
            } else if (type.isTextSecure()) {
                value = defaultValueText;
            } else if (type.isTextArea()) {
                value = defaultValueTextArea;
            }
            final Pattern COMMA_PATTERN = Pattern.compile("\\s*,\\s*");
            
            // trim the value
            if (value != null) {
                if (type != null && type.isMultiSelect()) {
                    // Multi-select defaults are normalised to comma-joined values without
                    // surrounding spaces.
                    value = trimMultiSelectValues(value.trim(), COMMA_PATTERN);
                }
                // Blank text after trimming is treated the same as no default at all.
                if(value.length() == 0) {
                    value = null;
                }
            }
            // some specifics if value is null
            if (type != null && type.isCheckbox() && value == null) {
                // handle null value for a checkbox property
                value = "false";
            } else if (value == null) {
                // make non-null, the property may require this explicitly 
                value = "";
            }
            
            // check value for allowed value inclusion
            if (value != null && value.length() > 0) {
                List<String> values = new ArrayList<String>();
                
                if (type != null && type.isMultiSelect()) {
                    Collections.addAll(values, COMMA_PATTERN.split(value));
                }
                else {
                    values.add(value);
                }
                
                if(type != null && type.isMultiValued()
                        && allowedValues != null
                        && !Arrays.asList(
                                new String[] { allowedValues }).
                                        containsAll(values)) {
                    //
                    // This is only the default value, so a mismatch is not reported.
                    //
                }
            }
            
        }
        
        // Captured before the property is updated so projects can later be compared against the
        // old default.
        String originalValue = null;
        if(isNew == true) {
            property = new ProjectTemplateProperty(name, type);
        } else {
            originalValue = property.getPropertyValue().getValue();
            // Renames the property when the form's name differs from the one it was found under.
            if(property.getName().equals(name) == false) {
                property.setName(name);
            }
        }
        
        // The secure flag follows the new interface type, so changing a property to TEXT_SECURE
        // stores its value as secure.
        property.setPropertyValue(value, type.isTextSecure());
        property.setLabel(label);
        property.setDescription(description);
        property.setInterfaceType(type);
        property.setRequired(Boolean.valueOf(required));
        
        // Allowed values, plugin type, agent filter and job are overwritten on every call, so
        // fields not relevant to the chosen value type are reset to whatever the form sent, often
        // null.
        property.setAllowedValues(allowedValuesList);
        property.setPluginType(pluginType);
        property.setJobExecutionAgentFilter(agentFilter);
        property.setJobExecutionJobConfig(jobConfig);
        
        // Scripts are kept only for scripted properties; switching to another value type clears
        // both scripts.
        if (valueType.equals("scripted")) {
            property.setAllowedValuesScript(allowedValuesScript);
            property.setValueScript(valueScript);
        } else {
            property.setAllowedValuesScript(null);
            property.setValueScript(null);
        }
        
        // New properties are appended to the end of the template's list.
        if(isNew) {
            projectTemplate.addProperty(property);
        } else {
            if(applyNewDefaultValue) {
                // Every project built from the template is scanned, looking up its property by the
                // new name.
                Project[] projects =
                    ProjectFactory.getInstance().restoreAllForTemplate(projectTemplate);
                for(Project project : projects) {
                    ProjectProperty projectProperty = project.getProperty(name);
                    if(projectProperty != null) {
                        // Only projects still holding the old default follow the change;
                        // customised values are kept. Example: old default "1", new default "2": a
                        // project at "1" becomes "2", a project at "5" stays "5".
                        // StringUtils.equals also matches when both sides are null.
                        if(StringUtils.equals(projectProperty.getValue(), originalValue)) {
                            projectProperty.setValue(value);
                        } 
                    } 
                }
            }
        }
        
        return property;
    }
    
    /**
     * Flattens the pre-process config into a single object with string fields; label and stamp
     * values are comma-joined, e.g. ["a","b"] gives "a,b" and an empty array gives "".
     */
    private JSONObject preProcessConfigToJSON(PreProcessConfig config)
    throws JSONException {
        JSONObject json = new JSONObject();
        String[] labelValuesArray = config.getLabelValues();
        StringBuilder labelValuesBuilder = new StringBuilder();
        if (labelValuesArray.length > 0) {
            labelValuesBuilder.append(labelValuesArray[0]);
            for(int i = 1; i < labelValuesArray.length; i ++) {
                labelValuesBuilder.append("," + labelValuesArray[i]);
            }
        }
        
        String[] stampValuesArray = config.getStampValues();
        StringBuilder stampValuesBuilder = new StringBuilder();
        if (stampValuesArray.length > 0) {
            stampValuesBuilder.append(stampValuesArray[0]);
            for(int i = 1; i < stampValuesArray.length; i ++) {
                stampValuesBuilder.append("," + stampValuesArray[i]);
            }
        }
        
        StepPreConditionScript script = config.getStepPreConditionScript();
        // The agent pool and pre-condition script are sent by name, matching how
        // preProcessConfigFromJSON looks them up again; when either is unset its field is null.
        String scriptName = null;
        if(script != null) {
            scriptName = script.getName();
        }
        
        AgentFilter filter = config.getAgentFilter();
        String filterName = null;
        if(filter != null) { 
            filterName = filter.getName();
        }
        
        put(json, "quiet-period", config.getQuietPeriod());
        put(json, "merge-period", config.getMergePeriod());
        put(json, "label-values", labelValuesBuilder.toString());
        put(json, "stamp-values", stampValuesBuilder.toString());
        put(json, "agent-pool", filterName);
        put(json, "shouldCleanup", config.getShouldCleanup());
        put(json, "pre-condition-script", scriptName);
        put(json, "agent-pool-prop", config.getAgentProp());
        return json;
    }
    
    /**
     * The body is an array of name/value pairs rather than one object, e.g.
     * {"name":"quiet-period","value":"30"}. Entries with a null value and unknown names are
     * ignored, leaving those settings unchanged.
     */
    private void preProcessConfigFromJSON(PreProcessConfig config, JSONArray array) 
    throws JSONException, PersistenceException {
        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            
            String name = getJSONString(object, "name");
            String value = getJSONString(object, "value");
            if(value != null) {
                if(StringUtils.equals("quiet-period", name)) {
                    config.setQuietPeriod(value);
                } else if(StringUtils.equals("merge-period", name)) {
                    config.setMergePeriod(value);
                } else if(StringUtils.equals("label-values", name)) {
                    // Per Java's String.split, an empty value yields a one-element array holding
                    // the empty string, not an empty array.
                    String[] labelValues = value.split(",");
                    config.setLabelValues(labelValues);
                } else if(StringUtils.equals("stamp-values", name)) {
                    String[] stampValues = value.split(",");
                    config.setStampValues(stampValues);
                } else if(StringUtils.equals("agent-pool", name)) {
                    AgentPool agentPool = AgentPoolFactory.getInstance().restoreForName(value);
                    // An unknown pool name leaves the current agent filter in place.
                    if(agentPool != null) {
                        AgentPoolFilter filter = new AgentPoolFilter(agentPool);
                        config.setAgentFilter(filter); 
                    }
                } else if(StringUtils.equals("shouldCleanup", name)) {
                    boolean shouldCleanup = Boolean.valueOf(value);
                    config.setShouldCleanup(shouldCleanup);
                } else if(StringUtils.equals("pre-condition-script", name)) {
                    StepPreConditionScript script = 
                        StepPreConditionScriptFactory.getInstance().restoreForName(value);
                    // The restored script is set without a null check, unlike the agent pool
                    // branch.
                    config.setStepPreConditionScript(script);
                } else if(StringUtils.equals("agent-pool-prop", name)) {
                    config.setAgentProp(value);
                } 
            }
        }
    }
    
    /**
     * Grants each listed team a role on the template's security resource; "resourceRoleId" is
     * optional, and without it the role passed is null.
     */
    private void teamsFromJSON(ProjectTemplate projectTemplate, JSONArray array) 
    throws JSONException {
        TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            
            String teamId = getJSONString(object, "teamId");
            String resourceRoleId = getJSONString(object, "resourceRoleId");
            
            TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(teamId);
            SecurityResource resource = projectTemplate.getSecurityResource();
            
            SecurityResourceRole role = null;
            if(resourceRoleId != null) {
                role = SecurityConfiguration.getResourceRoleFactory()
                    .getResourceRoleById(resourceRoleId);
            }
            
            // the system team is not given the resource explicitly
            if (team != systemTeam) {
                team.addResource(role, resource);
            }
        }
    }

    /**
     * Same records shape and Integer.MIN_VALUE "no count" rule as getRecordsJSON, listing the
     * projects that use a template.
     */
    public JSONObject getUsageRecordsJSON(List<Project> projects, int recordCount) 
    throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray records = projectListToJSON(projects);
        if (recordCount != Integer.MIN_VALUE) {
            put(result, "totalRecords", recordCount);
        }
        put(result, "records", records);
        return result;
    }
    
    private JSONArray projectListToJSON(List<Project> projects) 
    throws JSONException {
        JSONArray array = new JSONArray();
        for (Project project : projects) {
            array.put(projectToJSON(project));
        }
        return array;
    }
    
    /**
     * Only summary fields are sent for each using project.
     */
    private JSONObject projectToJSON(Project project) 
    throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "id", project.getId());
        put(json, "name", project.getName());
        put(json, "description", project.getDescription());
        put(json, "active", project.isActive());
        return json;
    }

    /**
     * Returns an array of one element so a single property shares the format used in the full
     * template view.
     */
    public JSONArray toExtendedPropertyJSON(ProjectTemplateProperty property) 
    throws JSONException, PersistenceException {
        List<ProjectTemplateProperty> list = new ArrayList<ProjectTemplateProperty>();
        list.add(property);
        return propertiesToJSON(list);
    }
    
    /**
     * Splits on commas with their surrounding whitespace and rejoins with bare commas, so "a , b,
     * c" becomes "a,b,c"; the per-item trim also removes any leading space left on the first item
     * or trailing space on the last.
     */
    private String trimMultiSelectValues(String value, Pattern commaPattern) {
        String[] values = commaPattern.split(value);
        
        if (values != null) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                String v = values[i] == null ? "" : values[i].trim();
                if (i > 0) {
                    result.append(",");
                }
                result.append(v);
            }
            
            value = result.toString();
        }
        
        return value;
    }
}
