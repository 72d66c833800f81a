/*
 * Converts a persistent dependency plan into a JSON object with two arrays, "transfers" and
 * "skips". Every entry in both arrays is built by the same per-resolve conversion. Each entry
 * identifies the source build life, the artifact set name and the target directory. The source
 * project is described in one of two ways depending on its concrete type.
 */
package com.torrotix.ubuild.web.rest.project.process.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlanArtifactResolve;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PersistentDependencyPlanJSONRenderer
    extends BaseJSONRenderer {


    /**
     * Both keys are always written, so a plan with nothing to transfer or skip yields empty arrays
     * rather than missing keys. Entries keep the iteration order of the plan's collections.
     */
    public JSONObject toJSON(PersistentDependencyPlan dependencyPlan)
            throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray jsonTransfers = new JSONArray();
        for (PersistentDependencyPlanArtifactResolve resolve
                : dependencyPlan.getResolvesToTransfer()) {
            JSONObject jsonResolve = this.resolveToJSON(resolve);
            jsonTransfers.put(jsonResolve);
        }
        json.put("transfers", jsonTransfers);

        JSONArray jsonSkips = new JSONArray();
        for (PersistentDependencyPlanArtifactResolve resolve
                : dependencyPlan.getResolvesToSkip()) {
            JSONObject jsonResolve = this.resolveToJSON(resolve);
            jsonSkips.put(jsonResolve);
        }
        json.put("skips", jsonSkips);

        return json;
    }


    /**
     * For an AnthillProject, it reports the name and ID of the owning project and of the build
     * profile's workflow (the build configuration). For a CodestationProject, it reports that
     * project's own name and ID.
     */
    private JSONObject resolveToJSON(
                PersistentDependencyPlanArtifactResolve resolve)
            throws JSONException {
        JSONObject json = new JSONObject();

        CodestationCompatibleBuildLife buildLife = resolve.getLife();
        CodestationCompatibleProject project = buildLife.getCodestationProject();
        if (project instanceof AnthillProject) {
            AnthillProject ahpProject = (AnthillProject) project;
            BuildProfile buildProfile = ahpProject.getBuildProfile();
            Project realProject = buildProfile.getProject();
            Workflow workflow = buildProfile.getWorkflow();
            json.put("project", realProject.getName());
            json.put("projectId", realProject.getId());
            json.put("buildConfig", workflow.getName());
            json.put("buildConfigId", workflow.getId());
        }
        else if (project instanceof CodestationProject) {
            CodestationProject csProject = (CodestationProject) project;
            json.put("codestationProject", csProject.getName());
            json.put("codestationProjectId", csProject.getId());
        }
        else {
            // Unchecked, so it escapes toJSON's declared JSONException and aborts rendering of the
            // whole plan, not just this entry.
            throw new RuntimeException(
                TranslateMessage.translate(
                    "CodeStationProjectUnsupportedTypeDependencyException",
                    project.getClass().getSimpleName()));
        }

        // Added after the type branch, so every supported entry carries these three keys whichever
        // project keys precede them.
        json.put("buildLife", buildLife.getId());
        json.put("artifactSet", resolve.getSet().getName());
        json.put("directory", resolve.getDirectory());

        return json;
    }
}
