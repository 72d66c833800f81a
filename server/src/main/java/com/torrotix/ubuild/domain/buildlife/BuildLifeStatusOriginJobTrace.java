/*
 * Records a job trace as the origin of a build life status. It keeps a serializable handle to the
 * trace and a transient cached copy of the object. Either constructor sets the handle, and the
 * JobTrace one also fills the cache. getJobTrace restores the object from the handle on first use,
 * for example after deserialization or handle-only construction, and toString depends on it.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;

import org.apache.commons.lang3.Validate;

/**
 * Represents a JobTrace origin of a buildlife status
 */
public class BuildLifeStatusOriginJobTrace implements BuildLifeStatusOrigin {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * realized reference to the jobTrace
     */
    private transient JobTrace jobTrace = null;

    /**
     * the jobTrace handle
     */
    protected Handle jobTraceHandle = null;
    
    
    /**
     * @param jobTrace the jobtrace
     */
    public BuildLifeStatusOriginJobTrace(JobTrace jobTrace) {
        Validate.notNull(jobTrace, "Build life status can not be created without a JobTrace reference.");
        
        // The handle is the only persisted form because jobTrace is transient, so after
        // serialization getJobTrace rebuilds the object from this handle.
        this.jobTraceHandle = Handle.valueOf(jobTrace);
        this.jobTrace = jobTrace;
    }
    
    /**
     * @param jobTraceHandle the job trace handle
     */
    protected BuildLifeStatusOriginJobTrace(Handle jobTraceHandle) {
        Validate.notNull(jobTraceHandle, "Build life status can not be created without a JobTrace reference.");
        
        // Only the handle is set here, so the first getJobTrace call dereferences it.
        this.jobTraceHandle = jobTraceHandle;
    }
    
    /**
     * @return the jobTrace
     */
    public JobTrace getJobTrace() {
        // Dereferences once and caches the result, so later calls return the same object without
        // another lookup.
        if (jobTrace == null && jobTraceHandle != null) {
            jobTrace = (JobTrace)jobTraceHandle.dereference();
        }
        return jobTrace;
    }
    
    /**
     * @return the job trace handle
     */
    protected Handle getJobTraceHandle() {
        return jobTraceHandle;
    }
    
    @Override
    public String toString() {
        // The cast requires a BuildLifeJobTrace, and any other JobTrace throws ClassCastException;
        // output reads "workflowCaseName - traceName (id)", e.g. "Deploy - step1 (42)".
        BuildLifeJobTrace bljt = (BuildLifeJobTrace)getJobTrace();
        return String.format("%s - %s (%d)", bljt.getWorkflowCase().getName(), bljt.getName(), bljt.getId());
    }
}
