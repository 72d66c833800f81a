/*
 * Builds the agent-side working directory of a job trace as an unresolved string: the
 * ${server/work.dir} placeholder, a forward slash and the trace id, from one eagerly created
 * shared instance.
 */
package com.torrotix.ubuild.runtime.paths;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;

public class AgentJobTracePathHelper {

    private static AgentJobTracePathHelper instance = new AgentJobTracePathHelper();
    
    public static AgentJobTracePathHelper getInstance() {
        return instance;
    }

    private AgentJobTracePathHelper() {
    }

    public String getBaseJobTracePath(JobTrace jobTrace) {
        String result = "${server/work.dir}" + "/"
                + jobTrace.getId();
        return result;
    }
}
