/*
 * Describes a reflective call to restoreAllForBuildLife(Handle, int, int) on the job trace class
 * given at construction, carrying a handle, a start offset and a count for paging. The parameter
 * types and the argument array list the same three values in the same order.
 */
package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreArrayForBuildLifeDelegate extends Delegate {
    private static final long serialVersionUID = 1L;

    private Class jobTraceClass = null;
    private Handle handle = null;
    private int start = 0;
    private int count = 0;

    public RestoreArrayForBuildLifeDelegate(Class jobTraceClass, Handle handle, int start, int count) {
        this.jobTraceClass = jobTraceClass;
        this.handle = handle;
        this.start = start;
        this.count = count;
    }

    @Override
    public Class getTargetClass() {
        return jobTraceClass;
    }

    @Override
    public String getMethodName() {
        return "restoreAllForBuildLife";
    }

    @Override
    public Class[] getParameterTypes() {
        return new Class[] { 
                Handle.class, 
                int.class,
                int.class};
    }

    @Override
    public Object[] getArguments() {
        // start and count are boxed to Integer here, while getParameterTypes still declares them
        // as int.class.
        return new Object[] { 
                handle, 
                start,
                count};
    }
}
