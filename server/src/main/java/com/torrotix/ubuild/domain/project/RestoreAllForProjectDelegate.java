/*
 * Represents a deferred call to a `restoreAllForProject` method that takes one `Handle`. The
 * target class is chosen by the caller, and the project handle is passed as the only argument. The
 * `Delegate` overrides supply the method name, parameter types and arguments.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreAllForProjectDelegate extends Delegate {
    private static final long serialVersionUID = 170397782005475846L;
    private Handle handle = null;
    private Class targetClass = null;
    
    public RestoreAllForProjectDelegate(Handle projectHandle, Class targetClass) {
        this.handle = projectHandle;
        this.targetClass = targetClass;
    }
    
    public Handle getProjectHandle() {
        return handle;
    }
    
    @Override
    public Class getTargetClass() {
        return targetClass;
    }

    @Override
    public String getMethodName() {
        return "restoreAllForProject";
    }
    
    @Override
    public Class[] getParameterTypes() {
        // Position by position, this array must match the one from `getArguments`, so adding an
        // argument means changing both.
        return new Class[] { Handle.class };
    }

    @Override
    public Object[] getArguments() {
        return new Object[] { handle };
    }
}
