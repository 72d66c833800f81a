/*
 * Handles a PUT of a JSON dependency list for one workflow and writes it onto that workflow's
 * build profile. createDependencies checks edit permission and loads the profile's existing
 * dependencies. For each JSON entry it resolves the target through getProject, then either reuses
 * a matching dependency, resetting its stamps, status, labels and artifact-set mappings, or
 * creates a new one. It then applies stamps, labels, status, trigger settings and artifact sets,
 * with getStringArrayFromJSON turning JSON string arrays into filtered Java arrays. All changes go
 * into the current UnitOfWork, which is committed once after every entry succeeds, or cancelled on
 * any exception.
 */
package com.torrotix.ubuild.web.restlet.workflow.dependencies;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyFactory;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The {workflowId} path segment binds to the workflowId parameter of createDependencies.
 */
@Path("/workflow/{workflowId}/dependencies/")
public class WorkflowDependenciesResource {

    private final static Logger log = Logger.getLogger(WorkflowDependenciesResource.class);
    
    /**
     * Accepted values of an entry's "type" field, checked in getProject: AH entries carry a
     * workflow reference in "id", CS entries a numeric project id.
     */
    public static final String PROJECT_TYPE_AH = "AhProjectItem";
    public static final String PROJECT_TYPE_CS = "CsProjectItem";
    
    /**
     * Expects a body like {"dependencies":[{type, id, stamps?, labels?, status?, trigger:{type,
     * options?}, artifactSets:[...]}]} and answers 200 on success or 500 carrying the exception
     * text.
     */
    @SuppressWarnings("nls")
    @PUT
    public Response createDependencies(String jsonStr, 
            @PathParam("workflowId") Long workflowId) throws JSONException, PersistenceException {

        log.debug("Creating/Updating dependencies on workflow " + workflowId);
        
        // Parsing happens before the try, so a malformed body leaves the method as a JSONException
        // rather than becoming the 500 response below.
        JSONObject jsonObject = new JSONObject(jsonStr);
        
        Response response = null;
        
        try {
            JSONArray jsonDeps = jsonObject.getJSONArray("dependencies");
            
            Workflow workflow = WorkflowFactory.getInstance().restore(workflowId);
            
            Project workflowProject = workflow.getProject();
            
            // Permission is checked only when the workflow belongs to a project; if the check
            // throws, the catch below turns it into the 500 response with nothing committed.
            if (workflowProject != null) {
                Authority.getInstance().assertPermission(workflowProject, UBuildAction.PROJECT_EDIT);
            }
            
            BuildProfile profile = workflow.getBuildProfile();
            AnthillProject project = new AnthillProject(profile);
            
            // Loaded once before the loop and used only to find dependencies to reuse; stored
            // dependencies not named in the request are neither changed nor removed.
            Dependency[] deps = DependencyFactory.getInstance().restoreAllForProfile(profile);
            
            // create or update a dependency for each entry
            for (int d = 0; d < jsonDeps.length(); d++) {
                JSONObject jsonDep = jsonDeps.getJSONObject(d);
                String type = jsonDep.getString("type");
                String id = jsonDep.getString("id");
                
                // get the dependency to update or create a new one
                Dependency dependency = null;
                
                CodestationCompatibleProject depProject = getProject(type, id);
                    
                // The first stored dependency whose target equals the resolved project is reused,
                // and its stamps, status, labels and set mappings are cleared so only what this
                // entry supplies remains.
                for (Dependency dep : deps) {
                    if (dep.getDependency().equals(depProject)) {
                        log.debug("Updating dependency on " + depProject.getName());
                        dependency = dep;
                        dependency.setStampValues(null);
                        dependency.setStatus(null);
                        dependency.setLabelValues(null);
                        dependency.clearAllSet2Dir();
                        break;
                    }
                }
                
                // A new dependency is stored at once and then filled in by the same steps as a
                // reused one.
                if (dependency == null) {
                    log.debug("Creating dependency on " + depProject.getName());
                    dependency = Dependency.createDependency(project, depProject);
                    dependency.store();
                }
                
                if (jsonDep.has("stamps")) {
                    String[] stamps = getStringArrayFromJSON(jsonDep.getJSONArray("stamps"));
                    dependency.setStampValues(stamps);
                }
                
                if (jsonDep.has("labels")) {
                    String[] labels = getStringArrayFromJSON(jsonDep.getJSONArray("labels"));
                    dependency.setLabelValues(labels);
                }
                
                // An empty status name clears the status, while a non-empty name that
                // StatusFactory cannot find throws and so rolls back the whole request.
                if (jsonDep.has("status")) {
                    String statusName = jsonDep.getString("status");
                    Status status = StringUtil.isEmpty(statusName) ? null : StatusFactory.getInstance()
                            .restoreForName(statusName);
                    if (!StringUtil.isEmpty(statusName) && status == null) {
                        throw new RuntimeException(TranslateMessage.translate(
                                "StatusNotFoundOnProject", statusName + "|" + project.getName()));
                    }
                    dependency.setStatus(status);
                }
                
                
                // The trigger object is required, and its "type" must match a
                // DependencyTriggerType constant name exactly or valueOf throws.
                JSONObject jsonTrigger = jsonDep.getJSONObject("trigger");
                DependencyTriggerType triggerType = DependencyTriggerType.valueOf(jsonTrigger.getString("type"));
                dependency.setTriggerType(triggerType);
                
                JSONObject jsonTriggerOptions = jsonTrigger.has("options") ? jsonTrigger.getJSONObject("options") : null;
                
                // The branch is chosen by the dependency's own checks after the requested type has
                // been set; options are read only when an "options" object was sent, and each
                // boolean key named in that branch must then be present.
                if (dependency.isUseExisting()) {
                    if (jsonTriggerOptions != null) {
                        dependency.setIgnoreIfNotFound(jsonTriggerOptions.getBoolean("ignore"));
                    }
                }
                else if (dependency.isPullBuild()) {
                    dependency.setTriggerType(DependencyTriggerType.Pull);
                    if (jsonTriggerOptions != null){
                        dependency.setUsingExistingOnFail(jsonTriggerOptions.getBoolean("useExisting"));
                        dependency.setAlwaysForce(jsonTriggerOptions.getBoolean("alwaysForce"));
                        dependency.setCascadeForce(jsonTriggerOptions.getBoolean("cascadeForce"));
                    }
                }
                else if (dependency.isPushBuild()) {
                    dependency.setTriggerType(DependencyTriggerType.Push);
                    if (jsonTriggerOptions != null){
                        dependency.setUsingStampOnPush(jsonTriggerOptions.getBoolean("useStamp"));
                        dependency.setIgnoreIfNotFound(jsonTriggerOptions.getBoolean("ignore"));
                    }
                }
                else {
                    // Reached when none of the three checks accepts the trigger type that was set.
                    throw new RuntimeException(TranslateMessage.translate("UnrecognizedDependencyTriggerTypeError",
                            triggerType.name()));
                }
                
                // Only sets flagged "retrieve" are mapped: each is looked up by name on the target
                // project and added with its non-empty locations and transitive flag.
                JSONArray jsonSets = jsonDep.getJSONArray("artifactSets");
                
                // parse in the artifact sets
                for (int s = 0; s < jsonSets.length(); s++) {
                    JSONObject jsonSet = jsonSets.getJSONObject(s);
                    
                    if (jsonSet.getBoolean("retrieve")) {
                        String setName = jsonSet.getString("name");
                        
                        CodestationCompatibleArtifactSet set = depProject.getArtifactSet(setName);
                        
                        if (set == null) {
                            throw new RuntimeException(TranslateMessage.translate(
                                    "ArtifactSetNotFoundForProjectError",
                                    setName + "|" + depProject.getName()));
                        }
                        
                        JSONArray jsonLocations = jsonSet.getJSONArray("locations");
                        if (jsonLocations == null) {
                            throw new RuntimeException(TranslateMessage.translate(
                                    "ArtifactSetMustSpecifyRetrieveLocationsError",
                                    setName + "|" + depProject.getName()));
                        }
                        
                        String[] locations = getStringArrayFromJSON(jsonLocations);
                        dependency.addSet2Dirs(set, locations, jsonSet.getBoolean("transitive"));
                    }
                }
            }
            
            // Committing once after the loop means either every entry is saved or, through cancel
            // in the catch, none is.
            UnitOfWork.getCurrent().commit();
            response = Response.ok().build();
        }
        catch (Exception e) {
            log.error("Error creating/updating dependency", e);
            UnitOfWork.getCurrent().cancel();
            response = Response.status(500).entity(e.toString()).build();
        }
        return response;
    }


    @SuppressWarnings("nls")
    private CodestationCompatibleProject getProject(String type, String id) throws PersistenceException {
        CodestationCompatibleProject project;
        // AH ids are read after the last slash, so "workflow/42" gives 42, and "42" also gives 42
        // because lastIndexOf returns -1; the target wraps that workflow's build profile.
        if (PROJECT_TYPE_AH.equals(type)) {
            Long workflowId = Long.valueOf(id.substring(id.lastIndexOf("/") + 1));
            Handle workflowHandle = new Handle(Workflow.class, workflowId);
            BuildProfile profile = BuildProfileFactory.getInstance().restoreForWorkflow(workflowHandle);
            project = new AnthillProject(profile);
        }
        else if (PROJECT_TYPE_CS.equals(type)) {
            // CS ids must be the whole numeric id; other text makes Long.valueOf throw
            // NumberFormatException.
            Long projectId = Long.valueOf(id);
            project = CodestationProjectFactory.getInstance().restore(projectId);
        }
        else {
            // Any other type throws, passing both accepted type names as message arguments.
            throw new RuntimeException(TranslateMessage.translate("UnrecognizedDependencyTypeError",
                    type + "|" + PROJECT_TYPE_AH + "|" + PROJECT_TYPE_CS));
        }
        return project;
    }


    /**
     * Copies a JSON string array, skipping entries StringUtil.isEmpty reports as empty: ["lib",
     * "", "dist"] yields {"lib", "dist"}, and an empty array yields a zero-length array.
     */
    private String[] getStringArrayFromJSON(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<String>();
        
        for (int i = 0; i < jsonArray.length(); i++) {
            String s = jsonArray.getString(i);
            if (!StringUtil.isEmpty(s)) {
                list.add(s);
            }
        }
        
        return list.toArray(new String[list.size()]);
    }
}
