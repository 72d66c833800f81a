/*
 * Runs a job that has no agent by creating and storing a plain job trace for it, then handing off
 * to the first step of the inherited job-trace execution. The build profile, project, requester
 * and request source given to the constructor are copied into each trace it creates, and the trace
 * is named after the activity.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Defines an activity that does not have agents to run against.
 */
public class AgentlessJobTraceActivity extends JobTraceActivity {
    private static final long serialVersionUID = 1L;

    private final Handle buildProfileHandle;
    private final Handle projectHandle;
    private final Handle requesterHandle;
    private final RequestSourceEnum requestSource;

    /**
     * Constructor
     * 
     * @param name The name of this activity.
     * @param contextFactory The workflow execution context factory
     * @param buildProfileHandle The build profile handle
     * @param projectHandle The project handle
     * @param requesterHandle The requester handle
     * @param requestSource The request source
     */
    public AgentlessJobTraceActivity(String name,
                                     UBuildWorkflowExecutionContextFactory contextFactory,
                                     Handle buildProfileHandle,
                                     Handle projectHandle,
                                     Handle requesterHandle,
                                     RequestSourceEnum requestSource) {
        
        super(name, contextFactory, null);
        this.buildProfileHandle = buildProfileHandle;
        this.projectHandle = projectHandle;
        this.requesterHandle = requesterHandle;
        this.requestSource = requestSource;
    }

    /**
     * @see com.torrotix.ubuild.workflow.JobTraceActivity#execute(com.torrotix.ubuild.workflow.UBuildWorkflowExecutionContext)
     */
    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext)
    throws Exception {
        ExecutionStatus status = null;
        
        // A system unit of work wraps the trace creation. It is closed in the finally block even
        // if storing the trace or running the first step throws.
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        
        try {
            JobTrace jobTrace = new VanillaJobTrace(buildProfileHandle,
                                                    null,
                                                    projectHandle,
                                                    requesterHandle,
                                                    requestSource,
                                                    getName());
            jobTrace.store();
            // The commit happens before the trace id is put into the context and before the first
            // step runs. This way the stored trace is persisted by the time later steps look it up
            // by that id.
            uow.commit();
            workflowContext.setJobTraceId(jobTrace.getId());
            
            status = executeFirstStep(workflowContext, jobTrace);
        }
        finally {
            // If an exception occurs before the commit, the unit of work is closed without
            // committing, so the trace is not persisted.
            uow.close();
        }
        
        return status;
    }
}
