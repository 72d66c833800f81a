/*
 * Converts Dependency objects to JSON for the REST resources and applies JSON to create or change
 * them. toJSON writes the ids, labels (Anthill targets only), stamps, status, trigger options and
 * artifact retrieval; toComplexJSON adds fields of the target project. createDependency picks a
 * Codestation or process target, while updateDependency works on an existing dependency. Both then
 * apply the labels, stamps and status, the trigger and the artifact retrieval in that order, store
 * the dependency and commit the current UnitOfWork. The dependent side of a new dependency is an
 * AnthillProject that wraps the given profile.
 */
package com.torrotix.ubuild.web.rest.dependency;

import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DependencyJSONRenderer extends BaseJSONRenderer {
    
    /**
     * Generate JSON for the specified Dependency.
     * @param dep
     * @return
     * @throws JSONException
     */
    public JSONObject toJSON(Dependency dep) throws JSONException {
        JSONObject obj = new JSONObject();

        put(obj, "id", dep.getId());
        put(obj, "buildProfileId", dep.getDependent().getId());
        // The target id goes under "dependencyProfileId" for an AnthillProject target and under
        // "codestationId" for any other target.
        if (dep.getDependency() instanceof AnthillProject) {
            put(obj, "dependencyProfileId", dep.getDependency().getId());
        }
        else {
            put(obj, "codestationId", dep.getDependency().getId());
        }

        // labels are only for AnthillProjects
        if (dep.getDependency() instanceof AnthillProject) {
            String labelArray[] = dep.getLabelValues();
            // A null label array leaves the key out, while an empty array is written as [].
            if (labelArray != null) {
                JSONArray labels = new JSONArray();
                for (String label : labelArray) {
                    labels.put(label);
                }
                put(obj, "labels", labels);
            }
        }

        // stamps
        String[] stampArray = dep.getStampValues();
        // As with labels, a null stamp array leaves the "stamps" key out.
        if (stampArray != null) {
            JSONArray stamps = new JSONArray();
            dep.getStampValues();
            for (String stamp : stampArray) {
                stamps.put(stamp);
            }
            put(obj, "stamps", stamps);
        }

        // status
        Status status = dep.getStatus();
        // "status" is optional and is written only when the dependency has a status.
        if (status != null) {
            put(obj, "status", status.getName());
        }
        
        // Both nested entries are always written, even when the artifact list is empty.
        put(obj, "dependencyTrigger", dependencyTriggerToJSON(dep));
        put(obj, "artifactRetrieval", artifactRetrievalToJSON(dep));
        
        return obj;
    }
       
    /**
     * Generate JSON for the specified Dependency, including the fields of the project it depends on.
     * @param dep
     * @return
     * @throws JSONException
     */
    public JSONObject toComplexJSON(Dependency dep) throws JSONException {
        JSONObject obj = new JSONObject();
        
        // Starts from the full toJSON output, so the complex form holds every simple field plus
        // the target fields.
        obj = toJSON(dep);
        // add extra fields if dependency is an Anthill project
        if (dep.getDependency() instanceof AnthillProject) {
            AnthillProject ap = (AnthillProject)dep.getDependency();
            put(obj, "isAnthillProject", true);
            put(obj, "projectId", ap.getProjectId());
            put(obj, "projectName", ap.getProjectName());
            put(obj, "workflowId", ap.getWorkflowId());
            put(obj, "buildProfileName", ap.getBuildProfileName());
        }
        else {
            put(obj, "isAnthillProject", false);
        }

        // The name is taken from the target for both kinds of target.
        put(obj, "name", dep.getDependency().getName());
        
        return obj;
    }
    
    public Dependency createDependency(BuildProfile profile, JSONObject json) throws Exception {
        Dependency dependency = null;
        // Whether "codestationId" is present decides the kind of target. Long.valueOf throws
        // NumberFormatException for non-numeric text.
        String idString = optJSONString(json, "codestationId");
        if (idString != null) {
            Long codestationId = Long.valueOf(idString);
            CodestationProject proj = CodestationProjectFactory.getInstance().restore(codestationId);
            dependency = new Dependency(new AnthillProject(profile), proj);
        }
        else {
            // Without a Codestation id, the build profile of the process named by "processId"
            // becomes an Anthill target.
            Long processId = Long.valueOf(getJSONString(json, "processId"));
            Workflow process = WorkflowFactory.getInstance().restore(processId);
            dependency = new Dependency(new AnthillProject(profile), new AnthillProject(process.getBuildProfile()));
        }
        
        // All three appliers run before store, so one commit persists every change.
        buildCriteriaFromJson(dependency, json);
        
        dependencyTriggerFromJSON(dependency, json);
        artifactRetrievalFromJSON(dependency, json);

        dependency.store();        
        UnitOfWork.getCurrent().commit();
        
        return dependency;
    }
    
    public Dependency updateDependency(Dependency dependency, JSONObject json) throws Exception {
        buildCriteriaFromJson(dependency, json);

        dependencyTriggerFromJSON(dependency, json);
        artifactRetrievalFromJSON(dependency, json);

        dependency.store();        
        UnitOfWork.getCurrent().commit();
        
        return dependency;
    }
    
    private void buildCriteriaFromJson(Dependency dependency, JSONObject json) throws Exception {
        // labels
        JSONArray labels = json.optJSONArray("labels");
        // Labels sent for a Codestation target are ignored, which matches toJSON writing labels
        // only for Anthill targets.
        if (labels != null && dependency.getDependency() instanceof AnthillProject) { 
            String[] labelArray = new String[labels.length()];
            for (int i = 0; i < labels.length(); i++) {
                labelArray[i] = labels.getString(i);
            }
            dependency.setLabelValues(labelArray);
        }
        
        // stamps
        JSONArray stamps = json.optJSONArray("stamps");
        // A supplied array replaces the whole stamp list, and a missing key leaves the current
        // stamps unchanged.
        if (stamps != null) {
            String[] stampArray = new String[stamps.length()];
            for (int i = 0; i < stamps.length(); i++) {
                stampArray[i] = stamps.getString(i);
            }
            dependency.setStampValues(stampArray);
        }
        
        // status
        String statusName = optJSONString(json, "status");
        if (statusName != null) {
            // The status is looked up by name; without the key the current status is kept.
            Status status = StatusFactory.getInstance().restoreForName(statusName);
            dependency.setStatus(status);
        }
    }

    private JSONObject dependencyTriggerToJSON(Dependency dep) throws JSONException {
        JSONObject obj = new JSONObject();
        
        // The keys written depend on the trigger. Use-existing writes only "ignore"; pull writes
        // "useExisting", "alwaysForce" and "cascadeForce"; any other trigger writes "useStamp" and
        // "ignore".
        DependencyTriggerType trigger = dep.getTriggerType();
        put(obj, "trigger", trigger.getName());
        put(obj, "triggerDescription", trigger.getDescription());
        if (trigger.isUseExisting()) {
            // manual - only add Ignore option
            put(obj, "ignore", dep.isIgnoreIfNotFound());
        }
        else if (trigger.isPull()) {
            // Pull: add options
            put(obj, "useExisting", dep.isUsingExistingOnFail());
            put(obj, "alwaysForce", dep.isAlwaysForce());
            put(obj, "cascadeForce", dep.isCascadeForce());
        }
        else {
            // Push: add options
            put(obj, "useStamp", dep.isUsingStampOnPush());
            put(obj, "ignore", dep.isIgnoreIfNotFound());
        }

        return obj;
    }

    private void dependencyTriggerFromJSON(Dependency dependency, JSONObject json)
            throws JSONException {
        // trigger ids: 1 = use existing, 2 = pull, 3 = push
        int triggerId = 1;
        
        JSONObject obj = json.optJSONObject("dependencyTrigger");
        if (obj != null) {
            // The match is exact and case-sensitive, so "pull" or any unknown text maps to id 1.
            String triggerType = getJSONString(obj, "trigger");
            if (triggerType.equals("Pull")) {
                triggerId = 2; 
            }
            else if (triggerType.equals("Push")) {
                triggerId = 3; 
            }
            
            dependency.setTriggerType(DependencyTriggerType.getForId(triggerId));
            // The branches below test the flags of the restored trigger type rather than the
            // numeric id.
            DependencyTriggerType trigger = dependency.getTriggerType();

            if (trigger.isUseExisting()) {
                // manual - only ignore option
                Boolean ignore = Boolean.valueOf(getJSONString(obj, "ignore"));
                dependency.setIgnoreIfNotFound(ignore);
            }
            else if (trigger.isPull()) {
                // pull options
                Boolean useExisting = Boolean.valueOf(getJSONString(obj, "useExisting"));
                dependency.setUsingExistingOnFail(useExisting);
                Boolean alwaysForce = Boolean.valueOf(getJSONString(obj, "alwaysForce"));
                dependency.setAlwaysForce(alwaysForce);
                Boolean cascadeForce = Boolean.valueOf(getJSONString(obj, "cascadeForce"));
                dependency.setCascadeForce(cascadeForce);
            }
            else {
                // push options
                Boolean useStamp = Boolean.valueOf(getJSONString(obj, "useStamp"));
                dependency.setUsingStampOnPush(useStamp);
                Boolean ignore = Boolean.valueOf(getJSONString(obj, "ignore"));
                dependency.setIgnoreIfNotFound(ignore);
            }
        }
        else if (dependency.getTriggerType() == null) {
            dependency.setTriggerType(DependencyTriggerType.getForId(triggerId));
            dependency.setIgnoreIfNotFound(false);
        }
    }

    private JSONArray artifactRetrievalToJSON(Dependency dep) throws JSONException {
        JSONArray array = new JSONArray();
        for (CodestationCompatibleArtifactSet set : dep.getArtifactSets()) {
            JSONObject obj = new JSONObject();
            
            put(obj, "artifactSet", set.getName());
            // A set counts as retrieved when it has a directory list. The list is empty when the
            // set is not retrieved.
            boolean retrieve = dep.getSetDirs(set) != null ? true : false;
            put(obj, "retrieve", retrieve);
            put(obj, "transitive", dep.isSetTransitive(set));
            
            JSONArray locations = new JSONArray();
            if (retrieve) {
                for (String dir : dep.getSetDirs(set)) {
                    locations.put(dir);
                }
            }
            put(obj, "locations", locations);

            array.put(obj);
        }

        return array;
    }
    
    private void artifactRetrievalFromJSON(Dependency dependency, JSONObject json)
            throws JSONException {
        // Each entry names an artifact set of the target, and names the target does not know are
        // skipped. locations is required, and getJSONArray throws JSONException without it. An
        // entry with retrieve false removes the set from the retrieved ones.
        JSONArray array = json.optJSONArray("artifactRetrieval");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
    
                // get the artifact set
                String artifactSet = getJSONString(obj, "artifactSet");
                CodestationCompatibleArtifactSet set = dependency.getDependency().getArtifactSet(artifactSet);
                
                if (set != null) {
                    // A missing "transitive" key leaves the value false.
                    boolean trans = false; // may be null
                    String transString = optJSONString(obj, "transitive");
                    if (transString != null) {
                        trans = Boolean.valueOf(transString);
                    }
                    JSONArray dirsArray = obj.getJSONArray("locations");
                    String[] dirs = new String[dirsArray.length()];
                    for (int j = 0; j < dirsArray.length(); j++) {
                        dirs[j]= dirsArray.getString(j);
                    }
                    String retrieveString = optJSONString(obj, "retrieve");
                    // A missing "retrieve" counts as true. Example: "false" calls removeSet2Dir,
                    // while an absent key calls addSet2Dirs(set, dirs, trans).
                    if (retrieveString != null && !Boolean.valueOf(retrieveString)) {
                        dependency.removeSet2Dir(set);
                    }
                    else {
                        dependency.addSet2Dirs(set, dirs, trans);
                    }
                }
            }
        }
    }
}
