/*
 * Declares the shared entry point for controlling workflow cases: starting, aborting, suspending,
 * resuming and reprioritising them, recovering after a restart, and changing a queued case's
 * workspace date. Callers reach the shared object through getInstance, which supplies a
 * WorkflowServiceServer when nothing is stored yet.
 */
package com.torrotix.ubuild.services.workflow;

import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.JobException;

import java.util.Date;

import org.apache.log4j.Logger;

public abstract class WorkflowService {
    protected final static Logger log = 
            Logger.getLogger(WorkflowService.class.getName());
    
    /**
     * Stays null until getInstance first runs, unless a subclass or same-package code assigns it.
     */
    protected static WorkflowService instance = null;
    
    /**
     * Creates the server implementation only while the field is null and returns the stored object
     * on later calls; construction throws if the workflow runtime cannot be created.
     */
    static public WorkflowService getInstance() {
        if (instance == null) {
            instance = new WorkflowServiceServer();
        }
        return instance;
    }
    
    public abstract boolean isShutdown();
    
    public abstract void shutdown();
    
    public abstract void recover();
    
    public abstract void recoverFromAdministrativeLock();
    
    /**
     * In the server implementation, the reason defaults to the project and workflow name, and the
     * parameters default to a new default set.
     */
    public abstract void start(final WorkflowCase workflowCase);
    public abstract void start(final WorkflowCase workflowCase,
            final WorkflowExecutionParameters params);
    
    public abstract void start(final String reason, 
            final WorkflowCase workflowCase);
    public abstract void start(final String reason,
            final WorkflowCase workflowCase,
            final WorkflowExecutionParameters params);
    
    public abstract void abort(WorkflowCase workflowCase);

    public abstract void suspend(WorkflowCase workflowCase);

    public abstract void resume(WorkflowCase workflowCase);
    
    public abstract void prioritize(WorkflowCase workflowCase, WorkflowPriorityEnum priority);
    
    public abstract boolean updateQueuedWorkflowWorkspaceDate(WorkflowCase workflowCase, Date workspaceDate);

    /**
     * Based on this job trace return if the job is restartable or not.
     * @param jobTrace the trace that was the result of the job
     * @return yes, we want to restart or not
     */
    public abstract boolean isJobRestartable(WorkflowDefinitionJobTrace jobTrace);
    
    public abstract void restartJob(WorkflowDefinitionJobTrace jobTrace, JobRestartConfig restartConfig) throws PersistenceException, RequiredAgentOfflineException, JobException;
}
