/*
 * A sequence activity for a whole workflow definition whose children run asynchronously. It
 * creates execution contexts through the injected factory, and when any child closes faulted it
 * reports a workflow fault before the normal sequence handling runs.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.SequenceActivity;

public class WorkflowDefinitionActivity extends SequenceActivity
implements UBuildWorkflowExecutionContextFactory {
    
    private static final long serialVersionUID = 0L;

    private final UBuildWorkflowExecutionContextFactory contextFactory;
    
    public WorkflowDefinitionActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory) {
        super(name);
        this.contextFactory = contextFactory;
        // Children are started without waiting for one another to finish.
        setAsynchronousChildExecution(true);
    }

    @Override
    public UBuildWorkflowExecutionContext createContext(ExecutionContext executionContext) {
        return contextFactory.createContext(executionContext);
    }
    
    @Override
    protected void childClosed(ExecutionContext executionContext, 
            ExecutionContext childExecutionContext) {
        // The fault is reported before super.childClosed runs, so the sequence's own close
        // handling happens after the workflow has already been marked faulted.
        if (childExecutionContext.getExecutionResult() == ExecutionResult.FAULTED) {
            UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);
            workflowContext.handleWorkflowFault(new Exception(
                    "Workflow failed due to a job failure."));
        }
        super.childClosed(executionContext, childExecutionContext);
    }
}
