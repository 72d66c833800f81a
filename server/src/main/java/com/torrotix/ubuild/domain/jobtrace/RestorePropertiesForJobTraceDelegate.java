package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Delegation class to restore all properties of a job trace.
 */
public class RestorePropertiesForJobTraceDelegate extends Delegate {
	
	/**
	 * Calls restoreAllJobTraceProps(Handle) on the class the handle targets, and returns the
	 * resulting property map.
	 */
	private static final long serialVersionUID = 5290898985354720287L;
	
    private Handle handle = null;
    
    /**
     * Constructor.
     * @param jobTrace The JobTrace for which all properties will be restored.
     */
    public RestorePropertiesForJobTraceDelegate(JobTrace jobTrace) {
        // Only the handle is kept, not the JobTrace itself.
        handle = new Handle(jobTrace);
    }
    
    /**
     * Constructor.
     * @param handle The handle specifying the JobTrace for which the properties will be restored.
     */
    public RestorePropertiesForJobTraceDelegate(Handle handle) {
    	this.handle = handle;
    }

    /**
     * Gets the handle of the job trace on which the method will be executed.
     * @return The handle of the job trace on which the method will be executed.
     */
    public Handle getJobTraceHandle() {
    	return handle;
    }
    
    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        // The target class comes from the handle, so the call goes to the concrete trace type's
        // class.
        return handle.getTargetClass();
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "restoreAllJobTraceProps";
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // This must match the restoreAllJobTraceProps(Handle) signature.
        return new Class[] {Handle.class};
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] {handle};
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.ubuild.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // The map is returned unchanged. JobTraceFactory casts it to PersistentHashMap.
        return result;
    }
}
