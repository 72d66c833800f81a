package com.torrotix.ubuild.scripting.jobs;

import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Checks the job traces in one scope against a list of statuses, needing all or any of them to
 * match. evaluateScript stores the definition and traces in fields, so one instance must not serve
 * two evaluations at the same time.
 */
public class JobStatusEvaluator {
    // Member Variables.
    final List<JobStatusEnum> statuses;
    final WorkflowJobScopeEnum jobScope;
    final MatchRequirementTypeEnum matchType;
    WorkflowDefinition workflowDefinition;
    BuildLifeJobTrace[] jobTraces;

    /**
     * Constructor of JobStatusEvaluator Class
     * 
     * @param statuses The status to be checked
     * @param inspectionType The scope of the checking
     * @param matchType An enum to show whether it is All or Any to check the status for
     */
    JobStatusEvaluator(String[] statuses, WorkflowJobScopeEnum inspectionType,
            MatchRequirementTypeEnum matchType) {
        if (statuses == null) {
            this.statuses = null;
        }
        else {
            List<JobStatusEnum> jobStatuses = new ArrayList<JobStatusEnum>();
            for (String status : statuses) {
                // Names are converted one by one through JobStatusEnum.getEnum; order and
                // duplicates are kept.
                jobStatuses.add(JobStatusEnum.getEnum(status));
            }
            this.statuses = jobStatuses;
        }
        this.jobScope = inspectionType;
        this.matchType = matchType;
    }

    /**
     * @return Return the job scope.
     */
    private WorkflowJobScopeEnum getJobScope() {
        return jobScope;
    }

    /**
     * @return Return the matchType.
     */
    private MatchRequirementTypeEnum getMatchType() {
        return matchType;
    }

    /**
     * Check the statuses of the job traces in scope.
     * 
     * @param job The job to check.
     * @param workflowDefinition The workflow definition.
     * @param jobTraces The job traces.
     * @return True if the job traces in scope are in the status(es) of interest,
     * according to the match type.
     */
    public boolean evaluateScript(WorkflowDefinitionJobConfig job,
            WorkflowDefinition workflowDefinition, BuildLifeJobTrace[] jobTraces) {
        // These fields must be set before getJobTracesToCheck, which reads them.
        this.workflowDefinition = workflowDefinition;
        this.jobTraces = jobTraces;
        StringBuilder messagebuffer = new StringBuilder();
        boolean match = matchJobConfig(job, messagebuffer);

        return match;
    }

    /**
     * Match the job traces in scope of a job config.
     * 
     * @param job Job configuration to check, non-<code>null</code>.
     * @param messagebuffer buffer collecting a description of the check.
     * @return <code>true</code> if the job traces in scope match the statuses
     * according to the match type.
     */
    private boolean matchJobConfig(WorkflowDefinitionJobConfig job,
            StringBuilder messagebuffer) {
        // This start value is the result when no trace is in scope: true for ALL, false for ANY.
        // Example: a job with no parents passes parentsIn and fails anyParentIn.
        boolean match = MatchRequirementTypeEnum.ALL.equals(getMatchType());
        List<JobTrace> jobTraces = getJobTracesToCheck(job);
        for (JobTrace jobTrace : jobTraces) {
            boolean jobTraceMatch =
                    matchJobTrace(jobTrace, messagebuffer);
            // The first non-match decides ALL and the first match decides ANY, so later traces are
            // never checked or described in the buffer.
            if (!jobTraceMatch &&
                MatchRequirementTypeEnum.ALL.equals(getMatchType())) {
                match = false;
                break; // shortcut out
            }
            if (jobTraceMatch &&
                MatchRequirementTypeEnum.ANY.equals(getMatchType())) {
                match = true;
                break; // shortcut out
            }
        }

        return match;
    }

    /**
     * @param jobTrace The job trace to check.
     * @param messagebuffer buffer collecting a description of the check.
     * @return <code>true</code> if the job trace status is one of the statuses.
     */
    private boolean matchJobTrace(JobTrace jobTrace,
            StringBuilder messagebuffer) {
        boolean match = false;
        // The loop keeps going after a match only so that every status name is written to the
        // buffer.
        for (int s = 0; s < statuses.size(); s++) {
            if (messagebuffer.length() != 0) {
                messagebuffer.append(", "); //$NON-NLS-1$
            }
            messagebuffer.append(String.valueOf(statuses.get(s)));
            if (!match && jobTrace.getStatus() != null && jobTrace.getStatus().equals(statuses.get(s))) {
                match = true;
            }
        }
        // The buffer is shared by all traces of one evaluation, so each later trace's prefix is
        // inserted in front of all earlier text.
        messagebuffer.insert(0, "JobStatus " + jobTrace.getStatus() //$NON-NLS-1$
            + " of job [" + jobTrace.getId() + "] was" //$NON-NLS-1$ //$NON-NLS-2$
            + (match ? "" : " not") //$NON-NLS-1$ //$NON-NLS-2$
            + " in {"); //$NON-NLS-1$
        messagebuffer.append("}"); //$NON-NLS-1$

        return match;
    }

    /**
     * Retrieves the list of job traces to check.
     * 
     * @param job The current job configuration for the evaluator.
     * @return The list of jobTraces
     */
    private List<JobTrace> getJobTracesToCheck(WorkflowDefinitionJobConfig job) {
        List<JobTrace> jobTraceList = new ArrayList<JobTrace>();

        if (WorkflowJobScopeEnum.ALL.equals(getJobScope())) {
            // remove drops only the first element equal to the current trace; with no current
            // trace, nothing is removed.
            Collections.addAll(jobTraceList, jobTraces);
            // remove the current job trace
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (jobTrace != null) {
                jobTraceList.remove(jobTrace);
            }
        }
        else if (WorkflowJobScopeEnum.ALL_COMPLETED.equals(getJobScope())) {
            for (JobTrace jobTrace : jobTraces) {
                // Traces with a null status are left out, as are those not done.
                if (jobTrace.getStatus() != null &&
                    jobTrace.getStatus().isDone()) {
                    jobTraceList.add(jobTrace);
                }
            }
        }
        else if (WorkflowJobScopeEnum.ALL_IN_ITERATION.equals(getJobScope())) {

            JobTraceLookup.getCurrent();
            // This local array shadows the field; the helper still scans the field's traces.
            JobTrace jobTraces[] = getJobTracesForWorkflowDefinitionJobConfig(job);
            for (JobTrace jobTrace : jobTraces) {
                if (jobTrace.getStatus() != null &&
                    jobTrace.getStatus().isDone()) {
                    jobTraceList.add(jobTrace);
                }
            }

        }
        else {
            // This branch serves ALL_PARENTS and ALL_ANCESTORS; the ancestor walk recurses only
            // for ALL_ANCESTORS.
            WorkflowDefinition workflowDef = this.workflowDefinition;

            // job must be a vertex of this workflow definition's graph.
            Vertex jobVertex = workflowDef.getVertex(job);

            WorkflowDefinitionJobConfig[] workflowDefinitionJobConfigs
                    = getAncestorsWorkflowDefinitionJobConfigs(jobVertex);

            for (int i = 0; i < workflowDefinitionJobConfigs.length; i++) {
                JobTrace[] jobTraces =
                        getJobTracesForWorkflowDefinitionJobConfig(
                                        workflowDefinitionJobConfigs[i]);

                Collections.addAll(jobTraceList, jobTraces);
            }
        }
        return jobTraceList;
    }

    /**
     * For a given job config (may be the base config for more than one
     * job) get all the job traces of the job execution.
     * 
     * @param workflowDefinitionJobConfig The job config of interest.
     * @return an array of job traces for the specified job config.
     */
    private JobTrace[] getJobTracesForWorkflowDefinitionJobConfig(
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        // The set drops duplicate traces, and the array follows the set's order rather than the
        // input order, so which trace ends an early exit is not tied to trace order.
        HashSet<JobTrace> jobTraceSet = new HashSet<JobTrace>();
        for (int i = 0; i < jobTraces.length; i++) {
            WorkflowDefinitionJobConfig workflowDefJobConfig =
                    jobTraces[i].getWorkflowDefinitionJobConfig();
            // equals is called on the argument, so a trace with a null config never matches.
            if (workflowDefinitionJobConfig.equals(workflowDefJobConfig)) {
                jobTraceSet.add(jobTraces[i]);
            }
        }
        JobTrace[] result = new JobTrace[jobTraceSet.size()];
        jobTraceSet.toArray(result);
        return result;
    }

    /**
     * Get the parent workflow definition job configs of a job, and for the
     * ancestors scope all their ancestors as well.
     * 
     * @param jobVertex this represents the job config
     * whose ancestors needs to be checked.
     * @return an array of ancestor job config that
     *         are of possible interest.
     */
    private WorkflowDefinitionJobConfig[] getAncestorsWorkflowDefinitionJobConfigs(Vertex jobVertex) {
        // The set holds the configs already seen; when add returns false the walk stops, so shared
        // ancestors and cycles are visited only once.
        HashSet jobConfigSet = new HashSet(); // unique list
        // get incoming arcs (non recursive)
        Vertex[] parents = jobVertex.getIncomingArcsVertexArray();
        for (int i = 0; i < parents.length; i++) {
            // For ALL_PARENTS only these direct parents are collected.
            boolean added = jobConfigSet.add(parents[i].getData());
            if (added && WorkflowJobScopeEnum.ALL_ANCESTORS.equals(getJobScope())) {
                getAncestorsJobConfigs(parents[i], jobConfigSet);
            }
        }
        // return list of job configs (which should be unique)
        WorkflowDefinitionJobConfig[] result = new WorkflowDefinitionJobConfig[jobConfigSet.size()];
        jobConfigSet.toArray(result);
        return result;
    }

    /**
     * Recursively get incoming arc vertices (workflow definition job configs).
     *
     * @param jobVertex Vertex representing the job config for which ancestors
     * are retrieved.
     * @param jobConfigSet set collecting the ancestor job configs.
     */
    private void getAncestorsJobConfigs(Vertex jobVertex, HashSet jobConfigSet) {
        // get incoming arcs (non recursive)
        Vertex[] parents = jobVertex.getIncomingArcsVertexArray();
        for (int i = 0; i < parents.length; i++) {
            boolean added = jobConfigSet.add(parents[i].getData());
            if (added && WorkflowJobScopeEnum.ALL_ANCESTORS.equals(getJobScope())) {
                getAncestorsJobConfigs(parents[i], jobConfigSet);
            }
        }
    }
}
