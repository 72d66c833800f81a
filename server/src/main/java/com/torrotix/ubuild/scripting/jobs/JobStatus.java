package com.torrotix.ubuild.scripting.jobs;

import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;

/**
 * Exposed to pre-condition scripts as "jobStatus". The config, definition and traces are fixed at
 * construction, and each method builds a fresh evaluator, so scope and match type never carry over
 * between calls.
 */
public class JobStatus {
    /**
     * The job configuration.
     */
    private final WorkflowDefinitionJobConfig workflowDefinitionJobConfig;

    /**
     * The workflow definition.
     */
    private final WorkflowDefinition workflowDefinition;

    /**
     * The job traces.
     */
    private final BuildLifeJobTrace[] jobTraces;

    /**
     * Creates an <code>JobStatus</code> object.
     * 
     * @param workflowDefinitionJobConfig the job configuration.
     * @param workflowDefinition the workflow definition.
     * @param jobTraces the job traces.
     */
    public JobStatus(WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            WorkflowDefinition workflowDefinition,
            BuildLifeJobTrace[] jobTraces) {
        this.workflowDefinitionJobConfig = workflowDefinitionJobConfig;
        this.workflowDefinition = workflowDefinition;
        this.jobTraces = jobTraces;
    }

    /**
     * All parent jobs in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.parentsIn("FAILED");
     * @return Returns false at the first occurrence of a job with a different status.
     * If status matches the value of the "statuses" parameter, then continue.
     */
    public boolean parentsIn(String... statuses) {
        boolean result = false;
        // Parents are only the direct incoming arcs of this job's vertex. A job with no parents
        // gets true, because ALL over an empty scope succeeds.
        JobStatusEvaluator evaluator = new JobStatusEvaluator(statuses,
                WorkflowJobScopeEnum.ALL_PARENTS, MatchRequirementTypeEnum.ALL);
        // Every method evaluates the same snapshot of traces; calling twice in one script gives
        // the same answer.
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * Any parent job in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.anyParentIn("FAILED", "IN_PROGRESS");
     * @return Returns true at the first occurrence of a job
     * with the specified status and stops further evaluation of parent status.
     */
    public boolean anyParentIn(String... statuses) {
        boolean result = false;
        // A job with no parents gets false, because ANY over an empty scope fails.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses, WorkflowJobScopeEnum.ALL_PARENTS,
            MatchRequirementTypeEnum.ANY);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * All ancestors in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.allAncestorsIn("FAILED");
     * @return Returns false at the first occurrence of a job with a different status.
     * If status matches the value of the "statuses" parameter, then continue.
     */
    public boolean allAncestorsIn(String... statuses) {
        boolean result = false;
        // Ancestors are walked transitively by job config, and each config is visited once even
        // when several paths reach it; all traces of each visited config are checked.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses,
            WorkflowJobScopeEnum.ALL_ANCESTORS, MatchRequirementTypeEnum.ALL);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * Any ancestor in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.anyAncestorIn("PASSED", "IN_PROGRESS");
     * @return Returns true at the first occurrence of a job
     * with the specified status and stops further evaluation of ancestor status.
     */
    public boolean anyAncestorIn(String... statuses) {
        boolean result = false;
        // With no ancestors the result is false; with ancestors, one matching trace is enough.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses,
            WorkflowJobScopeEnum.ALL_ANCESTORS, MatchRequirementTypeEnum.ANY);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * All completed in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.allCompletedIn("PASSED");
     * @return Returns false at the first occurrence of
     * a job with a different status and stops further evaluation.
     */
    public boolean allCompletedIn(String... statuses) {
        boolean result = false;
        // Only traces whose status is done are in scope, so running jobs are ignored and the
        // result is true while nothing has finished yet.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses,
            WorkflowJobScopeEnum.ALL_COMPLETED, MatchRequirementTypeEnum.ALL);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * Any completed in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.anyCompletedIn("FAILED");
     * @return Returns true at the first occurrence of a job
     * with the specified status and stops further evaluation.
     */
    public boolean anyCompletedIn(String... statuses) {
        boolean result = false;
        // False while no job has finished, since no done trace is in scope.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses, WorkflowJobScopeEnum.ALL_COMPLETED,
            MatchRequirementTypeEnum.ANY);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * All in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.allIn("FAILED", "PASSED");
     * @return Returns false at the first occurrence of a job with a different
     * status and stops further evaluation.
     */
    public boolean allIn(String... statuses) {
        boolean result = false;
        // Covers every trace of the workflow case except the current job's own trace.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses, WorkflowJobScopeEnum.ALL,
            MatchRequirementTypeEnum.ALL);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * Any in specified status
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.anyIn("FAILED", "PASSED");
     * @return Returns true at the first occurrence of a job
     * with any of the specified status and stops further evaluation.
     */
    public boolean anyIn(String... statuses) {
        boolean result = false;
        // The current job's trace is excluded here too, so its own status can never satisfy this
        // check.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses, WorkflowJobScopeEnum.ALL,
            MatchRequirementTypeEnum.ANY);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * All in specified status with a common job config
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.allIteratedIn("FAILED", "PASSED");
     * @return Returns false at the first occurrence of a job
     * with different status and stops further evaluation.
     */
    public boolean allIteratedIn(String... statuses) {
        boolean result = false;
        // Only done traces that share this job's config are in scope, i.e. other executions of the
        // same job.
        JobStatusEvaluator evaluator = new JobStatusEvaluator(statuses,
                WorkflowJobScopeEnum.ALL_IN_ITERATION,
                MatchRequirementTypeEnum.ALL);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }

    /**
     * Any in specified status with a common job config
     * 
     * @param statuses One or more job status names.
     * Example: $jobStatus.anyIteratedIn("FAILED", "PASSED")
     * @return Returns true at the first occurrence of a job
     * with any of the specified status and stops further evaluation.
     */
    public boolean anyIteratedIn(String... statuses) {
        boolean result = false;
        // False until at least one other execution of this job config has finished.
        JobStatusEvaluator evaluator =
            new JobStatusEvaluator(statuses,
            WorkflowJobScopeEnum.ALL_IN_ITERATION,
            MatchRequirementTypeEnum.ANY);
        result = evaluator.evaluateScript(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces);
        return result;
    }
}
