/*
 * Converts secondary processes to and from JSON on top of the helpers inherited from
 * BaseProcessJSONRenderer. toSimpleJSON renders the summary object used in list, create and GET
 * responses. createProcess builds a new workflow from a named template, sets teams, description,
 * notification scheme, priority and properties, then stores and commits. updateProcess applies a
 * JSON body to an existing process, treating most keys as optional, and commits once at the end.
 */
package com.torrotix.ubuild.web.rest.project.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory;
import com.torrotix.ubuild.domain.workflow.TemplatedWorkflowHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SecondaryProcessJSONRenderer extends BaseProcessJSONRenderer {

    JSONObject toSimpleJSON(Workflow process) throws JSONException {
        Project project = process.getProject();
        JSONObject json = new JSONObject();
        put(json, "id", process.getId());
        put(json, "projectId", project.getId());
        put(json, "name", process.getName());
        json.put("active", process.isActive());
        put(json, "description", process.getDescription());
        NotificationScheme scheme = process.getNotificationScheme();
        put(json, "notificationScheme", scheme == null ?  null : scheme.getName());
        put(json, "priority", process.getWorkflowPriorityScript().getName());
        put(json, "templatedProperties", templatedPropertiesToJSON(process));
        put(json, "properties", propertiesToJSON(process.getPropertyList()));
        // The location is an absolute path under /rest2; project 7 with process 42 gives
        // "/rest2/projects/7/secondaryProcesses/42".
        put(json, "location", "/rest2/projects/" + project.getId() + "/secondaryProcesses/"
            + process.getId());
        return json;
    }

    /**
     * Create a process from the given JSON
     *
     * @param json the JSON to use for creating the process
     * @param project the project the new process belongs to
     * @return the new process
     * @throws Exception
     */
    public Workflow createProcess(JSONObject json, Project project) throws Exception {
        // "name" and "template" are read with the required helper, "teams" with Jettison's
        // getJSONArray, which throws when the key is missing or not an array, and the remaining
        // keys with optional readers that allow them to be absent.
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        String templateName = getJSONString(json, "template");
        String schemeName = optJSONString(json, "notificationScheme");
        String priority = optJSONString(json, "priority");
        JSONArray teamsArray = json.getJSONArray("teams");
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");
        JSONArray properties = json.optJSONArray("properties");

        WorkflowTemplate template =
            WorkflowTemplateFactory.getInstance().restoreForName(templateName);

        // An unknown template name is rejected before any workflow is created, with a translated
        // message that names the template.
        if (template == null) {
            throw new PersistenceException(
                TranslateMessage.translate("ProcessTemplateIdNotFound", templateName));
        }

        // converts the json to a map for each templatedProperty
        Map<String, String> propMap = new HashMap<String, String>();
        if (templatedProperties != null) {
            for (int i = 0; i < templatedProperties.length(); i++) {
                JSONObject obj = templatedProperties.getJSONObject(i);
                String propName = getJSONString(obj, "name");
                String propValue = getJSONString(obj, "value");
                propMap.put(propName, propValue);
            }
        }

        // Templated property values go into workflow creation itself, while teams and the
        // remaining settings are applied to the returned process afterwards.
        Workflow process =
            new TemplatedWorkflowHelper().createWorkflow(name, template, project, propMap);

        setTeams(process, teamsArray);

        if (description != null) {
            process.setDescription(description);
        }

        if (schemeName != null) {
            NotificationScheme scheme =
                NotificationSchemeFactory.getInstance().restoreForName(schemeName);
            process.setNotificationScheme(scheme);
        }

        // A named priority is looked up by name, and with no name the normal priority script is
        // used; a name that resolves to nothing raises PersistenceException before the process is
        // stored.
        WorkflowPriorityScript priorityScript = null;
        if (priority != null) {
            priorityScript =
                WorkflowPriorityScriptFactory.getInstance().restoreForName(priority);
        }
        else {
            priorityScript = WorkflowPriorityScriptFactory.getInstance().restore(
                    WorkflowPriorityScriptFactory.NORMAL_PRIORITY_SCRIPT_ID);
        }
        if (priorityScript == null) {
            throw new PersistenceException("Priority not found: " + priority);
        }
        process.setWorkflowPriorityScript(priorityScript);

        if (properties != null) {
            propertiesFromJSON(process, properties);
        }

        // The process is stored and the current unit of work committed only after every field is
        // set, so a failure above means store() and commit() are never reached.
        process.store();
        UnitOfWork.getCurrent().commit();

        return process;
    }

    /**
     * Converts the JSON into a Workflow object and updates it in the database
     *
     * @param process the Workflow object to be updated
     * @param json the JSON to convert into a Workflow object
     *
     * @throws Exception
     */
    public void updateProcess(Workflow process, JSONObject json) throws Exception {
        // "name" is required on every update, while "active" falls back to the process's current
        // value when absent or not boolean.
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        boolean active = json.optBoolean("active", process.isActive());
        String schemeName = optJSONString(json, "notificationScheme");
        String priority = optJSONString(json, "priority");
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");
        JSONArray properties = json.optJSONArray("properties");

        process.setName(name);
        process.setActive(active);

        if (description != null) {
            process.setDescription(description);
        }
        if (schemeName != null) {
            // The literal "None" clears the notification scheme, any other name is looked up, and
            // an absent key leaves the scheme unchanged.
            if (schemeName.equals("None")) {
                process.setNotificationScheme(null);
            }
            else {
                NotificationScheme scheme =
                    NotificationSchemeFactory.getInstance().restoreForName(schemeName);
                process.setNotificationScheme(scheme);
            }
        }

        // An absent "priority" key leaves the current priority script in place.
        if (priority != null) {
            WorkflowPriorityScript priorityScript =
                WorkflowPriorityScriptFactory.getInstance().restoreForName(priority);
            process.setWorkflowPriorityScript(priorityScript);
        }

        // Templated property values are applied against the process's own template and project, so
        // an update cannot switch templates.
        if(templatedProperties != null) {
            templatedPropertiesFromJSON(process, process.getTemplate(), process.getProject(),
                templatedProperties);
        }

        if (properties != null) {
            // "properties" replaces the whole set: names returned by propertiesFromJSON are kept
            // and every other existing property is removed, so existing A, B, C with a body
            // listing A and C removes B, while an absent "properties" key removes nothing.
            List<String> propNames = propertiesFromJSON(process, properties);
            // Iterate through the properties currently associated with this process and remove
            // any that were not specified in the given json object
            for (WorkflowProperty property : process.getPropertyList()) {
                if (!propNames.contains(property.getName())) {
                    process.removeProperty(property);
                }
            }
        }

        // One commit at the end persists all the changes above together.
        UnitOfWork.getCurrent().commit();
    }
}
