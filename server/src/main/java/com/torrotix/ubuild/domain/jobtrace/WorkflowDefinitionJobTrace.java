/*
 * Abstract base for job traces that run as part of a workflow. It holds handles to the workflow
 * case and to the workflow definition job config, and resolves them on demand. The job config and
 * the read permission are reached through the resolved definition config. Restartability combines
 * the trace's own outcome, the case state and WorkflowService. An iteration number, by default
 * NOT_A_ITERATION, marks which iteration the trace belongs to, and
 * WorkflowDefinitionJobTraceIterationFinder selects traces by it.
 */
package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.services.workflow.WorkflowService;

public abstract class WorkflowDefinitionJobTrace 
    extends JobTrace {
    private static final long serialVersionUID = 1L;
    
    /**
     * Sentinel value of -1 for traces that carry no iteration number.
     */
    public static final int NOT_A_ITERATION = -1;

    protected Handle workflowCaseHandle;

    /**
     * This transient cache is not serialized; after deserialization it is rebuilt from the handle
     * on the next getter call.
     */
    private transient WorkflowDefinitionJobConfig workflowDefinitionJobConfig;
    protected Handle workflowDefinitionJobConfigHandle;
    private int iteration = NOT_A_ITERATION;
    
    public WorkflowDefinitionJobTrace(boolean isNew) {
        super(isNew);
    }
    
    public WorkflowDefinitionJobTrace(final Handle buildProfileHandle, 
            Handle workflowDefinitionJobConfigHandle, 
            Handle agentHandle) {
        super(buildProfileHandle, agentHandle);
        
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
    }

    protected void setWorkflowCaseHandle(Handle workflowCaseHandle) {
        this.workflowCaseHandle = workflowCaseHandle;
    }
    
    /**
     * While a handle is set, this field is dereferenced again on every call; without a handle, it
     * keeps its last value, which is null initially.
     */
    WorkflowCase workflowCase = null;
    public WorkflowCase getWorkflowCase() {
        if (workflowCaseHandle != null) { 
            workflowCase = (WorkflowCase) workflowCaseHandle.dereference();
        }
        
        return workflowCase;
    }
    
    /**
     * Set the handle to the WorkflowDefinitionJobConfig.
     * @param workflowDefinitionJobConfigHandle Handle to the WorkflowDefinitionJobConfig.
     */
    protected void setWorkflowDefinitionJobConfigHandle(Handle workflowDefinitionJobConfigHandle) {
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
    }
        
    /**
     * Get the handle to the WorkflowDefinitionJobConfig that this JobTrace is for.
     * @return The handle to the WorkflowDefinitionJobConfig.
     */
    public Handle getWorkflowDefinitionJobConfigHandle() {
        return workflowDefinitionJobConfigHandle;
    }
 
    /**
     * Get the WorkflowDefinitionJobConfig for this JobTrace.
     * If it is not yet resolved, the handle is dereferenced.
     * @return WorkflowDefinitionJobConfig The deferenced WorkflowDefinitionJobConfig object.
     */
    public WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig() {
        // The config is resolved only once, and later calls return the cached object; if the
        // handle is null, the result is null.
        if ((workflowDefinitionJobConfig == null) && (workflowDefinitionJobConfigHandle != null)) {
            workflowDefinitionJobConfig = (WorkflowDefinitionJobConfig) workflowDefinitionJobConfigHandle.dereference();
        }
        
        return workflowDefinitionJobConfig;
    }

    /**
     * @see com.torrotix.ubuild.domain.jobtrace.JobTrace#isAllowedToReadJobConfig()
     */
    public boolean isAllowedToReadJobConfig() {
        // Precondition: a definition config handle must be set, because the getter's result is
        // used directly.
        return getWorkflowDefinitionJobConfig().isAllowedToRead();
    }

    public JobConfig getJobConfig() {
        return getWorkflowDefinitionJobConfig().getJobConfig();
    }
    
    public void setIteration(int iteration) {
        this.iteration = iteration;
    }
    
    public int getIteration() {
        return iteration;
    }

    /**
     * For example, a successful or still-running trace gives false without any further checks; a
     * failed trace in a case that is not complete is restartable only if WorkflowService says so.
     */
    public boolean isRestartable() {
        boolean restartable = false;
        
        if (isDone() && !isSuccess()) {
            WorkflowCase workflowCase = getWorkflowCase();

            // If we're complete, we cannot be restarted
            if (!workflowCase.isComplete()) {
                restartable = WorkflowService.getInstance().isJobRestartable(this);
            }
        }
        
        return restartable;
    }
}
