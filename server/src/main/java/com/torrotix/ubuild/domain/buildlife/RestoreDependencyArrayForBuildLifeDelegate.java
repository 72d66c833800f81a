/*
 * Describes a call to restoreDependencyArrayForBuildLife on the BuildLife class with one Handle
 * argument, for a UnitOfWork-style executor to run. Both constructors end up holding a Handle.
 * handleResult passes the result back unchanged and does not use the scope.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Delegate that restores the dependency array of a build life.
 */
public class RestoreDependencyArrayForBuildLifeDelegate extends Delegate {

    private static final long serialVersionUID = 5290898985354720287L;
    
    private Handle handle = null;

    public RestoreDependencyArrayForBuildLifeDelegate(BuildLife buildLife) {
        // Wraps the build life in a Handle at construction, so the delegate keeps the handle
        // rather than the object.
        this.handle = new Handle(buildLife);
    }
    
    public RestoreDependencyArrayForBuildLifeDelegate(Handle handle) {
        this.handle = handle;
    }
    
    @Override
    public Class getTargetClass() {
        return BuildLife.class;
    }

    @Override
    public String getMethodName() {
        return "restoreDependencyArrayForBuildLife";
    }

    @Override
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class };
    }

    @Override
    public Object[] getArguments() {
        // Argument order matches getParameterTypes: a single Handle.
        return new Object[] { this.handle };
    }

    @Override
    public Object handleResult(Object result, UnitOfWork scope) {
        return result;
    }
}
