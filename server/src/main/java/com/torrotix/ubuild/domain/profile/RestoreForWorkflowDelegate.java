/*
 * Asks the persistence layer to run BuildProfile.restoreForWorkflow with a Handle naming a
 * workflow. Either constructor leaves only that handle stored: one wraps a Workflow in a new
 * Handle, and the other takes a handle directly. The four overrides give the target class, method
 * name, parameter types and argument for the call.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreForWorkflowDelegate extends Delegate {
    //**************************************************************************
    // Class constants
    //**************************************************************************
    private static final long serialVersionUID = 5290898985354720287L;

    //**************************************************************************
    // Instance variables
    //**************************************************************************
    private Handle workflowHandle = null;

    //**************************************************************************
    // Constructor
    //**************************************************************************
    public RestoreForWorkflowDelegate(Workflow workflow) {
        // Only the workflow's handle is kept, not the Workflow object itself.
        this.workflowHandle = new Handle(workflow);
    }

    public RestoreForWorkflowDelegate(Handle workflowHandle) {
        this.workflowHandle = workflowHandle;
    }

    //**************************************************************************
    // Accessors
    //**************************************************************************
    /**
     * {@inheritDoc}
     */
    @Override
    public Class getTargetClass() {
        return BuildProfile.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "restoreForWorkflow";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class[] getParameterTypes() {
        // One Handle parameter, matching the single-element array that getArguments returns.
        return new Class[] { Handle.class };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getArguments() {
        return new Object[] { workflowHandle };
    }
}
