/*
 * Describes a call to restoreStampArrayForBuildLife on BuildLife, taking one Handle that points at
 * the build life. The handle is set once by either constructor. The getters report the target
 * class, method name, a single Handle parameter type and that handle as the only argument.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class RestoreStampArrayForBuildLifeDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;
    
    /**
     * Set by the constructor and never changed afterwards; it is the only argument the described
     * call receives.
     */
    private Handle handle = null;

    /**
     * Constructor
     * 
     */
    public RestoreStampArrayForBuildLifeDelegate(BuildLife buildLife) {
        this.handle = new Handle(buildLife);
    }
    
    /**
     * Constructor
     * 
     */
    public RestoreStampArrayForBuildLifeDelegate(Handle handle) {
        this.handle = handle;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        return BuildLife.class;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        return "restoreStampArrayForBuildLife";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // Kept in step with getArguments, which supplies exactly one value for this one Handle
        // type.
        return new Class[] {Handle.class};
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return new Object[] {handle};
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.ubuild.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // Passes the call's result back unchanged, so the caller gets whatever array the call
        // produced without conversion here.
        return result;
    }
}
