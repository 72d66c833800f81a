package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

/**
 * Find the current job trace using the current LookupContext.
 */
public final class JobTraceLookup {

    /**
     * @return the current JobTrace, or <code>null</code> if there is no
     *      current LookupContext.
     */
    public static JobTrace getCurrent() {

        JobTrace result = null;
        // Null when no LookupContext is current. Otherwise the result is whatever the context's
        // getJobTrace() returns.
        LookupContext context = LookupContext.getCurrent();

        if (result == null
                && context != null) {

            result = context.getJobTrace();
        }
        
        return result;
    }

    /**
     * Private constructor since this is a static utility class.
     */
    private JobTraceLookup() {
    }
}
