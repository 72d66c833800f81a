/*
 * Describes a call to restoreAllBuildRequestProps taking one Handle to a build request.
 * BuildRequestFactory.lazyRestorePropertiesForBuildRequest builds this delegate, runs it with
 * UnitOfWork.executeDelegate, casts the returned value to a PersistentHashMap and stores it as the
 * request's name2property map.
 */
package com.torrotix.ubuild.domain.buildrequest;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class RestorePropertiesForBuildRequestDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;
    private Handle handle = null;

    /**
     * Constructor
     * 
     */
    public RestorePropertiesForBuildRequestDelegate(BuildRequest buildRequest) {
        handle = new Handle(buildRequest);
    }
    
    /**
     * Constructor
     * 
     * @param handle
     */
    public RestorePropertiesForBuildRequestDelegate(Handle handle) {
        this.handle = handle;
    }

    /**
     * @return the request handle
     */
    public Handle getBuildRequestHandle() {
        return this.handle;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        // Unlike the fixed BuildLife targets of the similar delegates, the target class is taken
        // from the handle, so it follows whatever type the handle was made for; the handle must be
        // set before this is called.
        return this.handle.getTargetClass();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        return "restoreAllBuildRequestProps";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        return new Class[] {Handle.class};
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return new Object[] {this.handle};
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.ubuild.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // The result is returned as is, which lets the factory cast it straight to a
        // PersistentHashMap.
        return result;
    }
}
