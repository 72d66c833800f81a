/*
 * Converts projects to and from JSON for the REST layer. toSimpleJSON writes a project's fields,
 * its tags, the display values of its templated properties and a location path. createProject and
 * updateProject read a request body, apply it to a new or existing project and commit the current
 * UnitOfWork. Templated properties travel as arrays of name/value objects, which are collected
 * into a map before being handed to TemplatedProjectHelper.
 */
package com.torrotix.ubuild.web.rest.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.TemplatedProjectHelper;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.SecureObjectJSONRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProjectJSONRenderer extends SecureObjectJSONRenderer {
    public JSONObject toSimpleJSON(Project project)
    throws Exception {
        JSONObject json = new JSONObject();
        put(json, "id", project.getId());
        put(json, "name", project.getName());
        json.put("active", project.isActive());
        put(json, "description", project.getDescription());
        put(json, "tags", tagsToJSON(project.getTags()));
        put(json, "templatedProperties", templatedPropertiesToJSON(project.getPropertyList()));
        // The location path is built from the id alone, for example /rest2/projects/42, whatever
        // the request URI was.
        put(json, "location", "/rest2/projects/" + project.getId());
        return json;
    }

    /**
     * The name, template and teams fields are read without defaults. The teams field must be a
     * JSON array, since Jettison's getJSONArray throws JSONException when it is absent or of
     * another type. The description, tags and templatedProperties fields are optional.
     */
    public Project createProject(JSONObject json)
    throws Exception {
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        String templateName = getJSONString(json, "template");
        JSONArray teamsArray = json.getJSONArray("teams");
        JSONArray tags = json.optJSONArray("tags");
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");

        ProjectTemplate template = ProjectTemplateFactory.getInstance().restoreForName(templateName);
        // An unknown template name stops creation before any project exists, with a
        // PersistenceException carrying a translated message.
        if (template == null) {
            throw new PersistenceException(TranslateMessage.translate("ProjectTemplateRestorationError", templateName));
        }

        Map<String, String> propMap = new HashMap<String, String>();
        if (templatedProperties != null) {
            for (int i = 0; i < templatedProperties.length(); i++) {
                JSONObject obj = templatedProperties.getJSONObject(i);
                String propName = getJSONString(obj, "name");
                String propValue = getJSONString(obj, "value");
                // A later entry with the same name overwrites an earlier one in the map, so two
                // entries named a with values 1 and 2 leave a=2.
                propMap.put(propName, propValue);
            }
        }

        // The project is created from the template first. Teams, description and tags are applied
        // afterwards, and only then is the project stored and the unit of work committed.
        Project project = new TemplatedProjectHelper().createProject(name, template, propMap);

        setTeams(project, teamsArray);
        if (description != null) {
            project.setDescription(description);
        }
        if (tags != null) {
            project.setTags(tagsFromJSON(tags));
        }
        else {
            // When tags are absent, the new project gets an empty tag list.
            project.setTags(new ArrayList<String>());
        }

        project.store();
        UnitOfWork.getCurrent().commit();
        return project;
    }

    /**
     * The name is read without a default on every update, and active keeps its current value when
     * it is missing. The description, tags and templated properties change only when they are
     * present. The closing commit applies the changes to the already-persisted project without a
     * store call.
     */
    public void updateProject(Project project, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        boolean active = json.optBoolean("active", project.isActive());
        JSONArray tags = json.optJSONArray("tags");
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");

        project.setName(name);
        project.setActive(active);
        if (description != null) {
            project.setDescription(description);
        }

        if (tags != null) {
            project.setTags(tagsFromJSON(tags));
        }
        else {
            project.setTags(project.getTags());
        }

        if (templatedProperties != null) {
            // Properties are resolved against the project's own template, not one named in the
            // body.
            templatedPropertiesFromJSON(project, project.getTemplate(), templatedProperties);
        }

        UnitOfWork.getCurrent().commit();
    }

    private JSONArray templatedPropertiesToJSON(List<ProjectProperty> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (ProjectProperty prop : list) {
            JSONObject obj = new JSONObject();
            obj.put("name", prop.getName());
            // The display value is written, not the raw property value.
            obj.put("value", prop.getDisplayValue());
            array.put(obj);
        }
        return array;
    }

    private void templatedPropertiesFromJSON(Project project, ProjectTemplate template, JSONArray array)
    throws Exception {
        Map<String, String> propMap = new HashMap<String, String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String propName = getJSONString(obj, "name");
            String propValue = getJSONString(obj, "value");
            propMap.put(propName, propValue);
        }

        new TemplatedProjectHelper().setProjectProperties(project, template, propMap);
    }

    private JSONArray tagsToJSON(List<String> tags) throws Exception {
        JSONArray array = new JSONArray();
        for (String tag : tags) {
            array.put(tag);
        }
        return array;
    }

    private List<String> tagsFromJSON(JSONArray array) throws JSONException {
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            String tag = array.getString(i);
            tags.add(tag);
        }
        return tags;
    }
}
