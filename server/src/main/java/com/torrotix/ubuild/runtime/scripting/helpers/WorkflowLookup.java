package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

/**
 * Scripting helper to use instead of directly accessing the Workflow.
 */
public final class WorkflowLookup {
    
    /**
     * Gets the current Workflow Case according to the current thread of control.
     * @return the current WorkflowCase or null if none is found.
     */
    public static WorkflowCase getCurrentCase() {
        // Lookup order: the thread's LookupContext first, then the current job trace, but only
        // when it is a WorkflowDefinitionJobTrace.
        WorkflowCase result = null;
        
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getWorkflowCase();
        }
        
        if (result == null) {
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (WorkflowDefinitionJobTrace.class.isInstance(jobTrace)) {
                WorkflowDefinitionJobTrace wdJobTrace = 
                    (WorkflowDefinitionJobTrace) jobTrace;
                result = wdJobTrace.getWorkflowCase();
                
                // Be sure to reload the case if we might have a stale copy
                if (result != null && !result.isDirty()) {
                    // A case that is not dirty may be older than the stored one. Evicting it from
                    // the unit of work and dereferencing the handle reads it again. A dirty case
                    // is kept so its unsaved changes are not lost.
                    Handle handle = Handle.valueOf(result);
                    UnitOfWork.getCurrent().evict(handle);
                    result = (WorkflowCase) handle.dereference();
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * Gets the current Workflow according to the current thread of control.
     * @return the current Workflow or null if none is found.
     */
    public static Workflow getCurrent() {
        // Fallback order: the context's workflow, then the current case's workflow, then the
        // current build request's workflow; null if all three fail. The case step may reload the
        // case from the unit of work.
        Workflow result = null;
        
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getWorkflow();
        }
        
        if (result == null) {

            WorkflowCase workflowCase = getCurrentCase();
            if (workflowCase != null) {
                result = workflowCase.getWorkflow();
            }
        }
        
        if (result == null) {
            
            BuildRequest request = BuildRequestLookup.getCurrent();
            if (request != null) {
                result = request.getWorkflow();
            }
        }
        
        return result;
    }
    
    /**
     * Gets the WorkflowDefinition that pertains to the current thread of 
     * control. 
     * @return the current WorkflowDefinition or null if none is found.
     */
    public static WorkflowDefinition getCurrentWorkflowDefinition() {
        // Repeats the same fallback chain as getCurrent to find the workflow; when no workflow is
        // found, the definition is null.
        WorkflowDefinition result = null;
        
        Workflow workflow = null;
        
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            workflow = context.getWorkflow();
        }
        
        if (workflow == null) {
            WorkflowCase workflowCase = getCurrentCase();
            if (workflowCase != null) {
                workflow = workflowCase.getWorkflow();
            }
        }
        
        if (workflow == null) {
            BuildRequest request = BuildRequestLookup.getCurrent();
            if (request != null) {
                workflow = request.getWorkflow();
            }
        }
        
        if (workflow != null) {
            result = workflow.getWorkflowDefinition();
        }

        return result;
    }
    
    
    /**
     * Get the Workflow for the given project and workflow name
     * @param project the project
     * @param workflowName the Workflow Name
     * @return the workflow object for that workflow and workflow name or null if none exists
     */
    public static Workflow getForProjectAndName(Project project, String workflowName) {
        Workflow result = null;
        
        try {
            WorkflowFactory wFactory = WorkflowFactory.getInstance();
            
            result = wFactory.restoreForProjectAndWorkflowName(project, workflowName);
        }
        catch (PersistenceException e) {
            // A checked persistence failure is rethrown unchecked; a missing workflow is not an
            // error and comes back as whatever the factory returns.
            throw new PersistenceRuntimeException(e);
        }
        return result;
    }
    
    /**
     * Constructor
     */
    private WorkflowLookup() {
    }
}
