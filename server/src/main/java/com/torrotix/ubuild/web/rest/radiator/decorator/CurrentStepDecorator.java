/*
 * Enriches entries of the "currentBuilds" array for builds that are running, pairing the i-th
 * summary with the i-th JSON entry by index. For each running summary with a case ID, the workflow
 * case is restored and its job traces drive two writes. setJobStatus replaces the entry's "status"
 * and "statusColor", and setCurrentStep lists the steps now running under "current_step_names".
 * Null summaries and builds in other states are skipped and keep their JSON unchanged.
 */
package com.torrotix.ubuild.web.rest.radiator.decorator;

import com.torrotix.ubuild.domain.currentactivity.CurrentActivitySummary;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CurrentStepDecorator extends BaseJSONRenderer {
    
    private static CurrentStepDecorator instance;
    public CurrentStepDecorator() {}
    public static CurrentStepDecorator getInstance() {
        if (instance == null) {
            instance = new CurrentStepDecorator();
        }
        return instance;
    }

    public void doTransform(JSONObject json, List<CurrentActivitySummary> summaries)
    throws Exception {

        // get current builds
        JSONArray currentBuilds = json.optJSONArray("currentBuilds");
        // The loop runs over the summaries, so currentBuilds must hold an entry at every summary
        // index, in the same order.
        for (int i = 0; i < summaries.size(); i++) {
            CurrentActivitySummary summary = summaries.get(i);
            JSONObject currentBuild = (JSONObject) currentBuilds.get(i);
            if (summary != null) {
                
                // get status from summary
                WorkflowStatusEnum status = summary.getStatus();
                
                // check if current build is running and has a case ID
                if (status.equals(WorkflowStatusEnum.RUNNING)) {
                    Long caseId = summary.getCaseId();
                    if (caseId != null) {
                        WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(caseId);
                        if (workflowCase != null) {
                            setJobStatus(currentBuild, status, workflowCase);
                            setCurrentStep(currentBuild, workflowCase);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Starts from the summary's RUNNING status and switches to WAITING_ON_AGENTS as soon as any
     * job trace is waiting on agents. For example, jobs in RUNNING and WAITING_ON_AGENTS yield
     * WAITING_ON_AGENTS. The color is read from the final status, so the two fields always agree.
     */
    private void setJobStatus(JSONObject json, WorkflowStatusEnum status, WorkflowCase workflowCase)
    throws Exception {
        List<JobTrace> jobTraces = workflowCase.getJobTraceList();
        for (JobTrace jobTrace : jobTraces) {
            JobStatusEnum jobStatus = jobTrace.getStatus();
            if (jobStatus != null) {
                if (jobStatus.equals(JobStatusEnum.WAITING_ON_AGENTS)) {
                    status = WorkflowStatusEnum.WAITING_ON_AGENTS;
                    break;
                }
            }
        }
        put(json, "status", status);
        put(json, "statusColor", status.getColor());
    }
    
    /**
     * Each running job writes its own array of "job - step" labels for its running steps, e.g.
     * "Build - Compile". If several jobs run at once, the last one in list order replaces the
     * earlier arrays. With no running job, the key is not written.
     */
    private void setCurrentStep(JSONObject json, WorkflowCase workflowCase)
    throws Exception {
        List<JobTrace> jobTraces = workflowCase.getJobTraceList();
        for (JobTrace trace : jobTraces) {
            JobStatusEnum status = trace.getStatus();
            if (status != null) {
                if (status.equals(JobStatusEnum.RUNNING)) {
                    StepTrace[] stepTraceArray = trace.getStepTraceArray();
                    JSONArray currentStepNamesJson = new JSONArray(); 
                    
                    for (StepTrace stepTrace : stepTraceArray) {
                        if (stepTrace.getStatus().equals(JobStatusEnum.RUNNING)) {
                            currentStepNamesJson.put(trace.getName() + " - " + stepTrace.getName()); 
                        }
                    }
                    
                    put(json, "current_step_names", currentStepNamesJson);
                }
            }
        }
    }
}
