/*
 * Converts templated source configs to and from JSON for the REST layer. toJSON gives the template
 * id, the repository by name, two flags, the templated properties as name/value pairs and a
 * location nested under the project and build process. createSourceConfig resolves the template by
 * id and the repository by name, collects the property pairs into a map, and builds the config
 * through TemplatedSourceConfigHelper. updateSourceConfig changes the name and repository, keeps
 * the trigger flag when it is omitted, and replaces properties only when an array is sent. Both
 * creating and updating store the config and commit the current UnitOfWork.
 */
package com.torrotix.ubuild.web.rest.sourceconfig;

import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigProperty;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfigHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceConfigJSONRenderer extends BaseJSONRenderer {

    public JSONObject toJSON(TemplatedSourceConfig sourceConfig) throws JSONException {
        JSONObject json = new JSONObject();
        // The workflow and project are reached through the build profile and are used only to
        // build the location URL.
        Workflow process = sourceConfig.getBuildProfile().getWorkflow();
        Project project = process.getProject();
        
        put(json, "id", sourceConfig.getId());
        put(json, "name", sourceConfig.getName());
        put(json, "templateId", sourceConfig.getTemplate().getId());
        put(json, "repository", sourceConfig.getRepository().getName());
        put(json, "ignoreRepositoryTrigger", sourceConfig.isIgnoringRepositoryTrigger());
        put(json, "inTemplateCompliance", sourceConfig.isInTemplateCompliance());
        
        put(json, "templatedProperties", templatedPropertiesToJSON(sourceConfig.getPropertyList()));
        
        // With project 3, build process 5 and source config 9 this gives
        // "/rest2/projects/3/buildProcesses/5/sourceConfigs/9".
        put(json, "location", "/rest2/projects/" + project.getId() + "/buildProcesses/" + process.getId() 
            + "/sourceConfigs/" + sourceConfig.getId());
        
        return json;
    }

    public SourceConfig createSourceConfig(BuildProfile buildProfile, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        // The id arrives as a string and is parsed with Long.valueOf, so text that is not a
        // decimal long throws NumberFormatException.
        Long templateId = Long.valueOf(getJSONString(json, "templateId"));
        String repoName = getJSONString(json, "repository");
        // The properties array is optional. When it is absent the helper gets an empty map.
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");
        // An omitted flag defaults to false when creating; on update it defaults to the current
        // value instead.
        boolean ignoreRepoTrigger = json.optBoolean("ignoreRepositoryTrigger", false);

        SourceConfigTemplate template = SourceConfigTemplateFactory.getInstance().restore(templateId);
        Repository repo = RepositoryFactory.getInstance().restoreForName(repoName);

        Map<String, String> propMap = new HashMap<String, String>();
        
        if (templatedProperties != null) {
            JSONObject obj;
            String propName, propValue;
            for (int i = 0; i < templatedProperties.length(); i++) {
                obj = templatedProperties.getJSONObject(i);
                propName = this.getJSONString(obj, "name");
                propValue = this.getJSONString(obj, "value");
                // The map is keyed by name, so a repeated name keeps the last value:
                // [{"name":"a","value":"1"},{"name":"a","value":"2"}] gives a=2.
                propMap.put(propName, propValue);
            }
        }
        
        TemplatedSourceConfig sourceConfig =
                new TemplatedSourceConfigHelper().createSourceConfig(name, buildProfile, template, propMap);
        // The repository and trigger flag are set after the helper builds the config, and only
        // then is it stored and committed.
        sourceConfig.setRepository(repo);
        sourceConfig.setIgnoringRepositoryTrigger(ignoreRepoTrigger);
        
        sourceConfig.store();
        UnitOfWork.getCurrent().commit();
        
        return sourceConfig;
    }

    public void updateSourceConfig(TemplatedSourceConfig sourceConfig, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String repoName = getJSONString(json, "repository");
        // The fallback is the config's current setting, so leaving the key out keeps the flag
        // unchanged.
        boolean ignoreRepositoryTrigger = json.optBoolean("ignoreRepositoryTrigger", sourceConfig.isIgnoringRepositoryTrigger());
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");
        
        // The repository is always looked up again by the given name; unlike the trigger flag it
        // has no fallback to the current value.
        Repository repo = RepositoryFactory.getInstance().restoreForName(repoName);
        
        sourceConfig.setName(name);
        sourceConfig.setRepository(repo);
        sourceConfig.setIgnoringRepositoryTrigger(ignoreRepositoryTrigger);
        
        SourceConfigTemplate template = sourceConfig.getTemplate();
        
        // Properties are touched only when the request has a "templatedProperties" array; without
        // it the existing values stay.
        if (templatedProperties != null) {
            // The helper takes the project from the build profile together with the template
            // already attached to this config.
            Project project = sourceConfig.getBuildProfile().getProject();
            
            this.templatedPropertiesFromJSON(project, sourceConfig, template, templatedProperties);
        }
        
        sourceConfig.store();
        UnitOfWork.getCurrent().commit();
    }
    
    private JSONArray templatedPropertiesToJSON(List<SourceConfigProperty> list) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject obj;
        
        for (SourceConfigProperty prop : list) {
            obj = new JSONObject();
            obj.put("name", prop.getName());
            // Values are written through getDisplayValue, not a raw getter, so the output is
            // whatever the property chooses to display.
            obj.put("value", prop.getDisplayValue());
            array.put(obj);
        }
        
        return array;
    }

    private void templatedPropertiesFromJSON(Project project, TemplatedSourceConfig sourceConfig, 
            SourceConfigTemplate template, JSONArray array) throws Exception {
        
        JSONObject obj;
        String propName, propValue;
        Map<String, String> propMap = new HashMap<String, String>();
        
        // Same map building as in createSourceConfig: one entry per name, with the last value
        // winning for duplicates.
        for (int i = 0; i < array.length(); i++) {
            obj = array.getJSONObject(i);
            propName = this.getJSONString(obj, "name");
            propValue = this.getJSONString(obj, "value");
            propMap.put(propName, propValue);
        }
        
        new TemplatedSourceConfigHelper().setProjectProperties(project, sourceConfig, template, propMap);
    }
}
