/*
 * Describes one call, restoreAllForWorkflow on the Trigger target class, taking a single Handle:
 * the workflow handle held here. The constructors fix that handle, and the four overrides supply
 * target class, method name, parameter types and the matching argument array.
 */
package com.torrotix.ubuild.domain.trigger;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreAllForWorkflowDelegate extends Delegate {
    
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 170397782005475846L;
    
    /**
     * Handle of the workflow whose triggers are restored.
     */
    private Handle handle = null;
    
    /**
     * Constructor.
     */
    public RestoreAllForWorkflowDelegate(Workflow workflow) {
        super();
        // A Workflow is turned into a Handle, so the delegate holds only a handle whichever
        // constructor is used.
        this.handle = new Handle(workflow);
    }
    
    /**
     * Constructor.
     */
    public RestoreAllForWorkflowDelegate(Handle handle) {
        super();
        this.handle = handle;
    }
    
    
    /**
     * Gets the workflow handle.
     * @return the workflow handle.
     */
    public Handle getProjectHandle() {
        // Returns the workflow handle set by the constructor, which is null if the second
        // constructor was given null.
        return handle;
    }
    

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        return Trigger.class;
    }
    

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "restoreAllForWorkflow";
    }
    

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // One entry, matching the single handle in getArguments; changing one array means changing
        // the other.
        return new Class[] { Handle.class };
    }
    
    
    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] { handle };
    }
}
