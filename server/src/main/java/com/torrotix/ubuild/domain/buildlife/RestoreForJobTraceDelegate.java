/*
 * Describes a call to restoreForJobTrace on the BuildLife class, passing one Handle that points to
 * a job trace. The JobTrace constructor wraps its argument in a Handle and chains to the Handle
 * constructor, so both paths store only the handle. Unlike the dependency-array delegate in this
 * package, it does not override handleResult, so results are handled however Delegate defines.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreForJobTraceDelegate extends Delegate {

    private static final long serialVersionUID = 5290898985354720287L;
    
    private Handle jobTraceHandle = null;
    
    /**
     * @param jobTrace
     */
    public RestoreForJobTraceDelegate(JobTrace jobTrace) {
        // Chains to the Handle constructor so the field is set in one place.
        this(new Handle(jobTrace));
    }
    
    /**
     * @param jobTraceHandle
     */
    public RestoreForJobTraceDelegate(Handle jobTraceHandle) {
        this.jobTraceHandle = jobTraceHandle;
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        return BuildLife.class;
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "restoreForJobTrace";
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class };
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        // One argument matching the single Handle in getParameterTypes; it may be null if the
        // Handle constructor got null.
        return new Object[] { this.jobTraceHandle };
    }
}
