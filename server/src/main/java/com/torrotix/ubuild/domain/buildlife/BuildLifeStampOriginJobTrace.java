/*
 * Stamp origin pointing to the job trace that set the stamp. Only the handle is serialized; the
 * transient job trace is kept when given directly and otherwise resolved from the handle on the
 * first getJobTrace call. Both package-private constructors reject null with
 * IllegalArgumentException.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;

public class BuildLifeStampOriginJobTrace implements BuildLifeStampOrigin {
    private static final long serialVersionUID = 1L;
    
    private transient JobTrace jobTrace = null;
    protected Handle jobTraceHandle = null;
    

    BuildLifeStampOriginJobTrace(JobTrace jobTrace) {
        if (jobTrace == null) {
            throw new IllegalArgumentException(
                "Build life stamp can not be created without a JobTrace reference.");
        }
        this.jobTraceHandle = Handle.valueOf(jobTrace);
        this.jobTrace = jobTrace;
    }
    
    BuildLifeStampOriginJobTrace(Handle jobTraceHandle) {
        if (jobTraceHandle == null) {
            throw new IllegalArgumentException(
                "Build life stamp can not be created without a JobTrace reference.");
        }
        this.jobTraceHandle = jobTraceHandle;
    }
    
    public JobTrace getJobTrace() {
        // After deserialization the transient field is null, so the handle is dereferenced once
        // and the result cached.
        if (jobTrace == null && jobTraceHandle != null) {
            this.jobTrace = (JobTrace) jobTraceHandle.dereference();
        }
        return this.jobTrace;
    }
}
