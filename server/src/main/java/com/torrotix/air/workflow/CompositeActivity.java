package com.torrotix.air.workflow;

/**
 * An activity that runs its children. Its children run in the same runtime task as the parent,
 * or, with asynchronous child execution, each as a task of its own.
 */
public abstract class CompositeActivity extends Activity {
    private static final long serialVersionUID = 1L;

    private boolean asynchronousChildExecution = false;

    public CompositeActivity(String name) {
        super(name);
    }

    public void setAsynchronousChildExecution(boolean asynchronousChildExecution) {
        this.asynchronousChildExecution = asynchronousChildExecution;
    }

    protected void executeChild(ExecutionContext childExecutionContext) {
        if (asynchronousChildExecution) {
            childExecutionContext.executeActivityAsync();
        }
        else {
            childExecutionContext.executeActivity();
        }
    }
}
