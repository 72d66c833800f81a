/*
 * Converts build processes (workflows paired with a build profile) to and from JSON for REST
 * handlers, and renders their build-life activity. On output, toSimpleJSON produces the common
 * fields and toJSON adds the build profile's artifact patterns and dependencies; on input,
 * createProcess builds a workflow from a named template and a new build profile, while
 * updateProcess applies only the keys present. Both write paths commit the current UnitOfWork at
 * the end, so changes become durable only after every lookup and setter has succeeded. The
 * activity methods share simpleActivityToJSON, which complexActivityToJSON extends with display
 * fields for the dashboard. Field writing, string reading, property conversion and team assignment
 * come from the inherited base renderer.
 */
package com.torrotix.ubuild.web.rest.project.process;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummaryBuildLifeComparator;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory;
import com.torrotix.ubuild.domain.workflow.TemplatedWorkflowHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatterns;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildProcessJSONRenderer extends BaseProcessJSONRenderer {

    /**
     * Builds the flat view of a process without touching its build profile. It calls getName on
     * the priority script directly, so the process is expected to have one; a missing notification
     * scheme is written as a null name instead.
     */
    JSONObject toSimpleJSON(Workflow process) throws JSONException {
        Project project = process.getProject();

        JSONObject json = new JSONObject();

        put(json, "id", process.getId());
        put(json, "projectId", project.getId());
        put(json, "name", process.getName());
        json.put("active", process.isActive());
        put(json, "description", process.getDescription());
        NotificationScheme scheme = process.getNotificationScheme();
        put(json, "notificationScheme", scheme == null ? null : scheme.getName());
        put(json, "priority", process.getWorkflowPriorityScript().getName());
        json.put("skipPreProcessing", process.isSkippingQuietPeriod());

        put(json, "templatedProperties", templatedPropertiesToJSON(process));

        put(json, "properties", propertiesToJSON(process.getPropertyList()));

        // Self link built from both ids, e.g. project 5 and process 12 give
        // "/rest2/projects/5/buildProcesses/12".
        put(json, "location", "/rest2/projects/" + project.getId() + "/buildProcesses/" + process.getId());

        return json;
    }

    /* package */ JSONObject toJSON(Workflow process)
    throws JSONException {
        // Starts from the simple form so both views share identical base fields, then appends the
        // two arrays derived from the build profile.
        JSONObject json = toSimpleJSON(process);

        BuildProfile buildProfile = process.getBuildProfile();

        put(json, "artifactPatterns", artifactDeliverPatternsToJSON(buildProfile));
        put(json, "dependencies", dependenciesToJSON(buildProfile));

        return json;
    }

    /**
     * Requires "name", "template" and "teams"; getJSONArray throws JSONException when "teams" is
     * absent, before anything is created. The remaining keys are optional and fall back to the
     * defaults chosen below.
     */
    public Workflow createProcess(JSONObject json, Project project)
            throws Exception {

        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        String templateName = getJSONString(json, "template");
        String schemeName = optJSONString(json, "notificationScheme");
        String priority = optJSONString(json, "priority");
        String skipPreProcessing = optJSONString(json, "skipPreProcessing");
        JSONArray teamsArray = json.getJSONArray("teams");
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");
        JSONArray properties = json.optJSONArray("properties");

        // The template is resolved by name, and an unknown name aborts with a translated
        // PersistenceException before any workflow or profile exists.
        WorkflowTemplate template = WorkflowTemplateFactory.getInstance().restoreForName(templateName);
        if (template == null) {
            throw new PersistenceException(TranslateMessage.translate("ProcessTemplateIdNotFound",
                templateName));
        }

        // Templated properties become a name-to-value map handed to the template helper; each
        // entry must have both "name" and "value", and a repeated name keeps the last value
        // because HashMap.put overwrites.
        Map<String, String> propMap = new HashMap<String, String>();
        if (templatedProperties != null) {
            for (int i = 0; i < templatedProperties.length(); i++) {
                JSONObject obj = templatedProperties.getJSONObject(i);
                String propName = getJSONString(obj, "name");
                String propValue = getJSONString(obj, "value");

                propMap.put(propName, propValue);
            }
        }

        Workflow process =
            new TemplatedWorkflowHelper().createWorkflow(name, template, project, propMap);

        // The profile takes the process name and is linked back to the workflow, so the two are
        // stored as a pair.
        BuildProfile profile = new BuildProfile(project, name);
        profile.setWorkflow(process);
        profile.setName(name);

        setTeams(process, teamsArray);

        // The same description is copied onto both the profile and the workflow.
        if (description != null) {
            profile.setDescription(description);
            process.setDescription(description);
        }

        if (schemeName != null) {
            NotificationScheme scheme = NotificationSchemeFactory.getInstance().restoreForName(
                    schemeName);
            process.setNotificationScheme(scheme);
        }

        // A named priority is looked up by name; with no name the normal priority script is
        // restored by its id. Either lookup returning null fails the whole create, e.g. an unknown
        // name "urgent" gives "Priority not found: urgent".
        WorkflowPriorityScript priorityScript = null;
        if (priority != null) {
            priorityScript = WorkflowPriorityScriptFactory.getInstance().restoreForName(
                priority);
        }
        else {
            priorityScript = WorkflowPriorityScriptFactory.getInstance().restore(
                WorkflowPriorityScriptFactory.NORMAL_PRIORITY_SCRIPT_ID);
        }
        if (priorityScript == null) {
            throw new PersistenceException("Priority not found: " + priority);
        }
        process.setWorkflowPriorityScript(priorityScript);

        // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" leave
        // pre-processing enabled, as does an absent key.
        boolean skip = false;
        if (skipPreProcessing != null) {
            skip = Boolean.valueOf(skipPreProcessing);
        }
        process.setSkippingQuietPeriod(skip);

        // Free-form properties are applied after the template has created its own, so they are
        // added on top of the templated setup.
        if (properties != null) {
            propertiesFromJSON(process, properties);
        }

        // The process is stored before the profile that refers to it, and the commit runs last so
        // a failure earlier leaves nothing committed by this method.
        process.store();
        profile.store();

        UnitOfWork.getCurrent().commit();
        return process;
    }

    /**
     * Only "name" is required. "active" defaults to the current value, and every other absent key
     * leaves its field unchanged rather than clearing it.
     */
    public void updateProcess(Workflow process, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        boolean active = json.optBoolean("active", process.isActive());
        String schemeName = optJSONString(json, "notificationScheme");
        String priority = optJSONString(json, "priority");
        String skipPreProcessing = optJSONString(json, "skipPreProcessing");
        JSONArray templatedProperties = json.optJSONArray("templatedProperties");
        JSONArray properties = json.optJSONArray("properties");

        process.setName(name);
        process.setActive(active);
        if (description != null) {
            process.setDescription(description);
        }

        if (schemeName != null) {
            // The literal "None" clears the notification scheme; any other name is looked up and
            // assigned.
            if (schemeName.equals("None")) {
                process.setNotificationScheme(null);
            }
            else {
                NotificationScheme scheme = NotificationSchemeFactory.getInstance().restoreForName(
                        schemeName);
                process.setNotificationScheme(scheme);
            }
        }

        if (priority != null) {
            WorkflowPriorityScript priorityScript = WorkflowPriorityScriptFactory.getInstance().restoreForName(
                priority);
            process.setWorkflowPriorityScript(priorityScript);
        }

        if (skipPreProcessing != null) {
            process.setSkippingQuietPeriod(Boolean.valueOf(skipPreProcessing));
        }

        // Templated properties are re-applied against the process's own template and project, not
        // a template named in the request.
        if (templatedProperties != null) {
            templatedPropertiesFromJSON(process,
                process.getTemplate(), process.getProject(), templatedProperties);
        }

        // A "properties" array is a full replacement: names returned by propertiesFromJSON are
        // kept and any other existing property is removed. For example, existing a, b, c with JSON
        // listing a and c leaves b removed.
        if (properties != null) {
            List<String> propNames = propertiesFromJSON(process, properties);

            for (WorkflowProperty property : process.getPropertyList()) {
                if (!propNames.contains(property.getName())) {
                    process.removeProperty(property);
                }
            }
        }

        UnitOfWork.getCurrent().commit();
    }

    /**
     * Emits one object per deliver pattern with its id, set name, base directory and include and
     * exclude patterns exactly as stored, without parameter resolution.
     */
    private JSONArray artifactDeliverPatternsToJSON(
            BuildProfile buildProfile)
        throws JSONException {
        JSONArray jsonArtifacts = new JSONArray();

        for (ArtifactDeliverPatterns artifactDeliver : buildProfile.getArtifactDeliverPatterns()) {

            JSONObject jsonArtifactDeliver = new JSONObject();
            jsonArtifactDeliver.put("id", artifactDeliver.getId());
            jsonArtifactDeliver.put("set", artifactDeliver.getArtifactSet().getName());
            jsonArtifactDeliver.put("dir", artifactDeliver.getBaseDirectory());

            String[] includes = artifactDeliver.getArtifactPatternArray();
            JSONArray includePatternArray = stringArrayToJSON(includes);
            jsonArtifactDeliver.put("includes", includePatternArray);

            String[] excludes = artifactDeliver.getArtifactExcludePatternArray();
            JSONArray excludePatternArray = stringArrayToJSON(excludes);
            jsonArtifactDeliver.put("excludes", excludePatternArray);

            jsonArtifacts.put(jsonArtifactDeliver);
        }

        return jsonArtifacts;
    }

    /**
     * Same shape as the raw form, but the base directory goes through ParameterResolver and the
     * patterns come from the resolved getters, so the output shows the values the expressions
     * evaluate to.
     */
    public JSONArray resolvedArtifactDeliverPatternsToJSON(
            BuildProfile buildProfile)
	throws JSONException {
        JSONArray jsonArtifacts = new JSONArray();

	for (ArtifactDeliverPatterns artifactDeliver : buildProfile.getArtifactDeliverPatterns()) {

	    JSONObject jsonArtifactDeliver = new JSONObject();
	    jsonArtifactDeliver.put("id", artifactDeliver.getId());
	    jsonArtifactDeliver.put("set", artifactDeliver.getArtifactSet().getName());
	    jsonArtifactDeliver.put("dir", ParameterResolver.resolve(artifactDeliver.getBaseDirectory()));

	    String[] includes = artifactDeliver.getResolvedArtifactPatternArray();
	    jsonArtifactDeliver.put("includes", stringArrayToJSON(includes));

	    String[] excludes = artifactDeliver.getResolvedArtifactExcludePatternArray();
	    jsonArtifactDeliver.put("excludes", stringArrayToJSON(excludes));

	    jsonArtifacts.put(jsonArtifactDeliver);
	}

	return jsonArtifacts;
    }

    /**
     * Dependencies are emitted in the order the profile's array returns them, one object each from
     * dependencyToJSON.
     */
    private JSONArray dependenciesToJSON(
            BuildProfile buildProfile)
        throws JSONException {
        JSONArray jsonDependencies = new JSONArray();

        for (Dependency dependency : buildProfile.getDependencyArray()) {
            jsonDependencies.put(dependencyToJSON(dependency));
        }

        return jsonDependencies;
    }

    /**
     * The "type" key is chosen by the runtime class of the dependency target, and each type writes
     * different id keys. Targets of any other class are rejected with a RuntimeException naming
     * that class.
     */
    private JSONObject dependencyToJSON(Dependency dependency)
        throws JSONException {
        JSONObject jsonDependency = new JSONObject();
        jsonDependency.put("id", dependency.getId());

        CodestationCompatibleProject depProject = dependency.getDependency();
        if (depProject instanceof AnthillProject) {
            jsonDependency.put("type", "project");

            AnthillProject project = (AnthillProject) depProject;
            String projectId = String.valueOf(project.getProjectId());
            jsonDependency.put("projectId", projectId);

            // buildConfigId is the id of the workflow owned by the target project's build profile,
            // written as a string like projectId.
            String buildConfigId =
                String.valueOf(project.getBuildProfile().getWorkflow().getId());
            jsonDependency.put("buildConfigId", buildConfigId);
        }
        else if (depProject instanceof CodestationProject) {
            jsonDependency.put("type", "codestation");

            CodestationProject project = (CodestationProject) depProject;
            String projectId = String.valueOf(project.getId());
            jsonDependency.put("codestationProjectId", projectId);
        }
        else {
            throw new RuntimeException(TranslateMessage.translate(
                    "CodeStationProjectUnsupportedTypeException") +
                ": " + depProject.getClass());
        }

        // Trigger is written as its enum constant name, which is what a client would send back.
        jsonDependency.put("trigger", dependency.getTriggerType().name());

        // Criteria always holds label and stamp arrays; "status" is added only when the dependency
        // has a status, so clients must treat it as optional.
        JSONObject jsonCriteria = new JSONObject();
        jsonCriteria.put("labels", stringArrayToJSON(dependency.getLabelValues()));
        jsonCriteria.put("stamps", stringArrayToJSON(dependency.getStampValues()));
        if (dependency.getStatus() != null) {
            jsonCriteria.put("status", dependency.getStatus().getName());
        }
        jsonDependency.put("criteria", jsonCriteria);

        // Each artifact set the dependency pulls is listed with the directories configured for
        // that set on this dependency.
        JSONArray jsonSets = new JSONArray();
        for (CodestationCompatibleArtifactSet artifactSet : dependency.getArtifactSets()) {
            JSONObject jsonSet = new JSONObject();
            jsonSet.put("set", artifactSet.getName());
            jsonSet.put("dirs", stringArrayToJSON(dependency.getSetDirs(artifactSet)));
            jsonSets.put(jsonSet);
        }
        jsonDependency.put("sets", jsonSets);

        return jsonDependency;
    }

    /**
     * Loads every build-life summary for the process with both filters null, then scans for the
     * first whose build-life id equals id. When none matches, the empty object created above is
     * returned rather than an error.
     */
    public JSONObject activityToJSON(Workflow process, int id)
    throws Exception {
        JSONObject json = new JSONObject();

        DashboardFactory factory = DashboardFactory.getInstance();
        List<BuildLifeWorkflowCaseSummary> activityList =
            Arrays.asList(
                factory.getBuildLifeWorkflowSummariesByWorkflow(
                    process.getId(),
                    null,
                    null));

        for (BuildLifeWorkflowCaseSummary activity : activityList) {
            // The int id is widened to long for the comparison, so a negative or out-of-range id
            // simply never matches.
            if (activity.getBuildLifeId().longValue() == id) {
                json = simpleActivityToJSON(process, activity);
                break;
            }
        }

        return json;
    }

    /**
     * Sorts the caller's list in place before rendering, so the list must be modifiable and its
     * order changes. Only "desc", in any case, reverses the order; null or any other value sorts
     * ascending.
     */
    public JSONArray activityToJSON(Workflow process,
            List<BuildLifeWorkflowCaseSummary> activityList, String sortType)
        throws Exception {
        JSONArray array = new JSONArray();

        boolean reverseOrder = StringUtils.equalsIgnoreCase(sortType, "desc");
        Comparator<BuildLifeWorkflowCaseSummary> comparator =
            new BuildLifeWorkflowCaseSummaryBuildLifeComparator(reverseOrder);
        Collections.sort(activityList, comparator);
        for (BuildLifeWorkflowCaseSummary activity : activityList) {
            JSONObject json = simpleActivityToJSON(process, activity);
            array.put(json);
        }

        return array;
    }

    /**
     * The combined isComplete flag is true only when every rendered activity reports completion;
     * an empty array leaves it true.
     */
    public JSONObject dashboardActivityToJSON(Workflow buildProcess, BuildLifeWorkflowCaseSummary[] activities)
    throws Exception {
        boolean isComplete = true;
        JSONObject activitiesJson = new JSONObject();
        JSONArray array = new JSONArray();

        for (BuildLifeWorkflowCaseSummary activity : activities) {
            JSONObject json = complexActivityToJSON(buildProcess, activity);
            array.put(json);

            // optBoolean reads false when the key is missing, which counts as incomplete.
            if (!json.optBoolean("isComplete")) {
                isComplete = false;
            }
        }

        activitiesJson.put("isComplete", isComplete);
        activitiesJson.put("activities", array);

        return activitiesJson;
    }

    /**
     * Writes the summary's raw values, including start and end dates as objects. getRequestSource
     * is dereferenced directly, so each summary needs a request source.
     */
    private JSONObject simpleActivityToJSON(Workflow process, BuildLifeWorkflowCaseSummary activity)
        throws JSONException {
        Project project = process.getProject();
        JSONObject json = new JSONObject();

        json.put("projectId", project.getId());
        json.put("projectName", project.getName());
        json.put("processId", process.getId());
        json.put("processName", process.getName());
        json.put("buildLifeId", activity.getBuildLifeId());
        json.put("isBuildLifeActive", activity.isBuildLifeActive());
        json.put("workflowCaseId", activity.getCaseId());
        json.put("latestStamp", activity.getLatestStamp());
        json.put("status", activity.getStatus());
        json.put("startDate", activity.getStartDate());
        json.put("endDate", activity.getEndDate());
        json.put("requestSource", activity.getRequestSource().name());
        json.put("userId", activity.getUserId());
        json.put("userName", activity.getUserName());

        return json;
    }

    /**
     * Overrides processId and processName with the workflow recorded on the summary instead of the
     * process passed in, and adds duration, formatted end date and status display fields.
     */
    private JSONObject complexActivityToJSON(Workflow process, BuildLifeWorkflowCaseSummary activity)
        throws JSONException {

        DateFormat dateFormatter = DateHelper.getInstance().getShortDateTimeFormat();

        JSONObject json = simpleActivityToJSON(process, activity);

        json.put("duration", activity.getDuration());
        json.put("processId", activity.getWorkflowId());
        json.put("processName", activity.getWorkflowName());

        // A present end date replaces the raw value with short date-time text; an absent one keeps
        // what simpleActivityToJSON wrote.
        if (activity.getEndDate() != null) {
            json.put("endDate", dateFormatter.format(activity.getEndDate()));
        }

        WorkflowStatusEnum status = activity.getStatus();
        if (status != null) {
            json.put("statusColor", status.getColor());
            json.put("statusSecondaryColor", status.getSecondaryColor());
            json.put("statusName", status.getName());
        }

        // A null status counts as not complete, so an activity without a status keeps the
        // dashboard's combined flag false.
        json.put("isComplete", status != null && status.isDone());

        return json;
    }
}
