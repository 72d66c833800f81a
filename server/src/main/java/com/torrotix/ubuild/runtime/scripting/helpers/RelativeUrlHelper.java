/*
 * Builds server-relative paths for pages, logs and upload endpoints from domain objects, each
 * method joining a fixed path with an id, sequence or log path taken from its argument. The
 * results have no host part; UrlHelper prefixes them with a configured external base. The class
 * holds no state and cannot be instantiated, so every method is called statically.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.services.logging.LogNamingHelper;

import java.io.File;

public class RelativeUrlHelper {
    static public String getDashboardUrl() {
        return "/tasks/dashboard/DashboardTasks/viewDashboard";
    }

    /**
     * A null argument throws NullPointerException when its id is read; a build life with id 42
     * yields /tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=42.
     */
    static public String getBuildLifeUrl(BuildLife life) {
        return "/tasks/project/BuildLifeTasks/viewBuildLife?buildLifeId=" +
            life.getId();
    }

    static public String getWorkflowCaseUrl(WorkflowCase wcase) {
        return "/tasks/project/WorkflowCaseTasks/viewWorkflowCase" +
            "?workflow_case_id=" + wcase.getId();
    }

    static public String getWorkflowUrl(Workflow workflow) {
        return "/tasks/project/WorkflowTasks/viewDashboard" +
            "?workflowId=" + workflow.getId();
    }

    static public String getProjectUrl(Project project) {
        return "/tasks/project/ProjectTasks/viewDashboard" +
            "?projectId=" + project.getId();
    }

    static public String getJobTraceUrl(JobTrace trace) {
        return "/tasks/jobs/JobTasks/viewJobTrace?job_trace_id=" + trace.getId();
    }

    /**
     * Joins the step trace's log directory path from LogNamingHelper, the platform file separator
     * and stdErr.txt, then puts that whole path in the log_name query parameter; the next two
     * methods differ only in the file name, log.txt and stdOut.txt.
     */
    static public String getStepTraceErrorLogUrl(StepTrace stepTrace) {
        String stepTraceDirPath = 
            LogNamingHelper.getInstance().getStepTracePath(stepTrace) + 
            File.separator + "stdErr.txt";
        return "/tasks/logs/ViewLogTasks/viewLog?log_name=" + stepTraceDirPath;
    }

    static public String getStepTraceLogUrl(StepTrace stepTrace) {
        String stepTraceDirPath = 
            LogNamingHelper.getInstance().getStepTracePath(stepTrace) + 
            File.separator + "log.txt";
        return "/tasks/logs/ViewLogTasks/viewLog?log_name=" + stepTraceDirPath;
    }

    static public String getStepTraceOutputLogUrl(StepTrace stepTrace) {
        String stepTraceDirPath = 
            LogNamingHelper.getInstance().getStepTracePath(stepTrace) + 
            File.separator + "stdOut.txt";
        return "/tasks/logs/ViewLogTasks/viewLog?log_name=" + stepTraceDirPath;
    }

    /**
     * Reads the job trace through the step trace, which may throw PersistenceException; job trace
     * 7 and step sequence 3 give /rest2/logs/job/7/step/3.
     */
    static public String getStepTraceLogsUploadUrl(StepTrace stepTrace) throws PersistenceException {
        return "/rest2/logs/" + "job/" + stepTrace.getJobTrace().getId() + "/step/" + stepTrace.getSeq();
    }

    static public String getRepositoryTriggerUrl() {
        return "/trigger";
    }

    /**
     * Unlike the page paths, this returns a REST path with the id as a path segment rather than a
     * query parameter.
     */
    static public String getSourceChangesUploadUrl(BuildLife buildLife) {
        return "/rest/buildlife/" + buildLife.getId() + "/sourcechanges";
    }
    
    static public String getBuildRequestUrl(BuildRequest buildRequest) {
        return "/tasks/project/BuildRequestTasks/viewBuildRequest?buildRequestId=" + buildRequest.getId();
    }

    static public String getUserProfileUrl() {
        return "/tasks/dashboard/UserProfileTasks/viewCurrentUser";
    }

    static public String getUserSubscriptionsUrl() {
        return "/tasks/dashboard/UserProfileTasks/viewSubscriptions";
    }

    private RelativeUrlHelper() {
        // private so it cannot be instantiated.
    }
}
