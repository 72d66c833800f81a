/*
 * Property key names shared by the workflow activities, grouped as identifiers, step and directory
 * settings, iteration bookkeeping, and restart and recovery flags. Values are stored as strings
 * through getProperty and setProperty, as WorkflowDefinitionJobConfigActivity does with the job
 * config id. WORKING_DIRECTORY is a different key from the "work.dir.path" string that the other
 * workflow classes set directly on job traces.
 */
package com.torrotix.ubuild.workflow;

public interface WorkflowConstants {

    //Various workflow properties - all should be stored in persistent storage
    public static final String AGENT_ID = "agent.id";
    public static final String BUILD_LIFE_ID = "buildlife.id";
    public static final String JOB_AGENT_LOCK_CALLBACK_ID = "job.agent.lock.callback";
    public static final String JOB_TRACE_ID = "job.trace.id";
    public static final String PROJECT_ID = "project.id";
    public static final String REQUEST_ID = "request.id";
    public static final String STEP_CONFIG_ID = "step.config.id";
    /**
     * Holds the job config id as a decimal string, which WorkflowDefinitionJobConfigActivity
     * parses back with Long.valueOf.
     */
    public static final String WORKFLOW_DEFINITION_JOB_CONFIG_ID =
            "workflow.definition.job.config.id";
    public static final String WORKFLOW_CASE_ID = "workflow.case.id";
    public static final String WORKFLOW_ID = "workflow.id";
    public static final String WORKFLOW_LOCK_CALLBACK_ID = "workflow.lock.callback";

    public static final String SKIP_STEPS = "skip.steps";
    public static final String STEP_SEQUENCE = "step.sequence";
    public static final String WORKING_DIRECTORY = "working.dir";
    public static final String LATEST_CHANGE_TIME = "latest.change.time";
    
    //Iteration information
    public static final String JOB_ITERATION = "job.iteration";
    /**
     * Kept separate from the started and completed counters below, which track progress through
     * the iterations.
     */
    public static final String JOB_ITERATION_COUNT = "job.iteration.count";
    public static final String JOB_ITERATIONS_STARTED = "job.iterations.started";
    public static final String JOB_ITERATIONS_COMPLETED = "job.iterations.completed";

    //Restart and recovery
    public static final String WORKFLOW_ABORT = "workflow.abort";
    public static final String WORKFLOW_FAIL = "workflow.fail";
    public static final String WORKFLOW_PREFLIGHT = "workflow.preflight";
    public static final String WORKFLOW_RECOVER = "workflow.recover";
    public static final String WORKFLOW_RESCHEDULABLE = "workflow.reschedulable";
    public static final String WORKFLOW_RESCHEDULE_MINUTES = "workflow.reschedule.minutes";
    public static final String WORKFLOW_RESTART = "workflow.restart";

}
