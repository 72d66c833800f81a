/*
 * Describes one call, restoreAllForProject on the Trigger target class, taking a single Handle:
 * the project handle held here. The constructors fix that handle. The four overrides report target
 * class, method name, parameter types and arguments, and the last two arrays must keep the same
 * length and order.
 */
package com.torrotix.ubuild.domain.trigger;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreAllForProjectDelegate extends Delegate {
    
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 170397782005475846L;
    
    /**
     * Handle of the project whose triggers are restored.
     */
    private Handle handle = null;
    
    /**
     * Constructor.
     */
    public RestoreAllForProjectDelegate(Project project) {
        super();
        // A Project is turned into a Handle here, so both constructors leave the delegate holding
        // the same kind of state.
        this.handle = new Handle(project);
    }
    
    /**
     * Constructor.
     */
    public RestoreAllForProjectDelegate(Handle handle) {
        super();
        this.handle = handle;
    }
    
    
    /**
     * Gets the project handle.
     * @return the project handle.
     */
    public Handle getProjectHandle() {
        // Returns the handle set by the constructor, which is null if the second constructor was
        // given null.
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
        return "restoreAllForProject";
    }
    

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // Must stay in step with getArguments: one Handle type for the one handle value.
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
