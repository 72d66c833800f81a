/*
 * Packages a call to restoreAllForProject(Handle, int, int) on the job trace class given at
 * construction, so each instance picks its own target class. The project handle, start and count
 * become the argument array, whose order must match getParameterTypes.
 */
package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreArrayForProjectDelegate extends Delegate {
    private static final long serialVersionUID = -3580472914397304221L;

    private Class jobTraceClass = null;
    private Handle projectHandle = null;
    private int start = 0;
    private int count = 0;

    public RestoreArrayForProjectDelegate(Class jobTraceClass, Handle projectHandle, int start, int count) {
        this.jobTraceClass = jobTraceClass;
        this.projectHandle = projectHandle;
        this.start = start;
        this.count = count;
    }

    @Override
    public Class getTargetClass() {
        return jobTraceClass;
    }

    @Override
    public String getMethodName() {
        return "restoreAllForProject";
    }

    @Override
    public Class[] getParameterTypes() {
        return new Class[] { 
                Handle.class, 
                int.class,
                int.class};
    }

    /**
     * start and count are boxed to Integer here, while the int.class entries in getParameterTypes
     * still describe them.
     */
    @Override
    public Object[] getArguments() {
        return new Object[] { 
                projectHandle, 
                start,
                count};
    }
}
