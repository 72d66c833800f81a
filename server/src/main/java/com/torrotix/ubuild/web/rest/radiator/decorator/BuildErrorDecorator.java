/*
 * Adds an "error" object to the "latestBuild" entry of a radiator JSON payload when the build's
 * workflow has finished unsuccessfully and was not aborted. doTransform restores the workflow case
 * from the summary's case ID. It then fills the error object in two passes: getErrorMessage writes
 * a translated "message" naming a failed step, and getUsersResponsibleForError writes a sorted
 * "users" array of repository user names taken from the build life's source changes. Nothing is
 * written when the summary, the case ID, the "latestBuild" object or the restored case is missing.
 */
package com.torrotix.ubuild.web.rest.radiator.decorator;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.RepositoryUser;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class BuildErrorDecorator extends BaseJSONRenderer {
    
    /**
     * Lazily created shared instance returned by getInstance; the public constructor still allows
     * separate instances.
     */
    private static BuildErrorDecorator instance;
    public BuildErrorDecorator() {}
    public static BuildErrorDecorator getInstance() {
        if (instance == null) {
            instance = new BuildErrorDecorator();
        }
        return instance;
    }

    public void doTransform(JSONObject json, BuildWorkflowSummary summary)
    throws Exception {
        if (summary != null) {
            Long caseId = summary.getCaseId();
            if (caseId != null) {
                JSONObject latestBuild = json.optJSONObject("latestBuild");
                if (latestBuild != null) {
                    WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(caseId);
                    if (workflowCase != null) {
                        
                        // only failed (not aborted) completed builds get error details
                        if (workflowCase.isComplete()) {
                            if (!workflowCase.isSuccess() && !workflowCase.isAborted()) {
                                BuildLife buildLife = workflowCase.getBuildLife();
                                JSONObject errorJson = new JSONObject();
                                // The error object is built in full before it is attached, so if
                                // either helper throws, latestBuild gets no partial error entry.
                                getErrorMessage(errorJson, workflowCase);
                                getUsersResponsibleForError(errorJson, buildLife);
                                put(latestBuild, "error", errorJson);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Scans job traces in list order and stops at the first job that is done and not successful.
     * Within that job, the first FAILED step whose failures are not ignored supplies the name for
     * the "RadiatorStepHasFailed" message. The search ends at that job even when none of its steps
     * qualifies, and then "message" is an empty string, as it also is when no job failed.
     */
    private void getErrorMessage(JSONObject json, WorkflowCase workflowCase)
    throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean foundTrace = false;
        List<JobTrace> jobTraces = workflowCase.getJobTraceList();
        for (JobTrace trace : jobTraces) {
            if (trace.isDone()) {
                if (!trace.isSuccess()) {
                    foundTrace = true;
                    StepTrace[] stepTraceArray = trace.getStepTraceArray();
                    for (StepTrace stepTrace : stepTraceArray) {
                        JobStatusEnum status = stepTrace.getStatus();
                        if (status.equals(JobStatusEnum.FAILED)) {
                            if (!stepTrace.isIgnoreMyFailures()) {
                                Object[] msgParam = new Object[]{stepTrace.getName()};
                                sb.append(TranslateUtil.i18n("RadiatorStepHasFailed", msgParam));
                                // Only the first qualifying step is reported, so at most one
                                // message is appended.
                                break;
                            }
                        }
                    }
                }
            }
            if (foundTrace) {
                break;
            }
        }
        
        put(json, "message", sb.toString());
    }
    
    /**
     * Collects the repository user name behind each source change of the build life. The set drops
     * duplicates and the sort gives an alphabetical order, e.g. changes by bob, alice and bob give
     * ["alice","bob"]. With no source changes, "users" is an empty array.
     */
    private void getUsersResponsibleForError(JSONObject json, BuildLife buildLife)
    throws Exception {
        
        Set<String> repoUsers = new HashSet<>();
        List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance().getSourceChangesForBuildLife(buildLife);
        for (SourceChange sourceChange : sourceChanges) {
            ChangeSet changeSet = sourceChange.getChangeSet();
            RepositoryUser user = changeSet.getRepositoryUser();
            repoUsers.add(user.getRepositoryUserName());
        }
        
        List<String> repoUsersList = new ArrayList<>(repoUsers);
        Collections.sort(repoUsersList);
        
        JSONArray users = new JSONArray();
        for (String user : repoUsersList) {
            users.put(user);
        }
        put(json, "users", users);
    }
}
