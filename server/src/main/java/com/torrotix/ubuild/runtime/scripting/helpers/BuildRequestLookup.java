package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

/**
 * Static lookup class.
 */
public final class BuildRequestLookup {
    /**
     * Get the request related to the current thread of execution. Returns
     * null if there is no associated request.
     */
    public static BuildRequest getCurrent() {
        BuildRequest result = null;

        // try loading based on context first
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getBuildRequest();
        }

        // try loading based on job trace or workflow
        if (result == null) {
            // see if the JobTrace is a vanilla job trace, use the requester
            // if so for the current request
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            // For a vanilla job trace, only its requester is used, and only when that requester is
            // a BuildRequest; the workflow case is not consulted then. A null or any other job
            // trace falls through to the current workflow case.
            if (VanillaJobTrace.class.isInstance(jobTrace)) {
                VanillaJobTrace vjt = (VanillaJobTrace)jobTrace;
                Persistent requester = vjt.getRequester();
                if (requester instanceof BuildRequest) {
                    result = (BuildRequest)requester;
                }
            }
            else {
                WorkflowCase wCase = WorkflowLookup.getCurrentCase();
                if (wCase != null) {
                    result = wCase.getRequest();
                }
            }
        }

        return result;
    }

    /**
     * Private constructor.
     */
    private BuildRequestLookup() {
        // nothing to do
    }
}
