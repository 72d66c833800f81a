package com.torrotix.ubuild.command.publishers;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;

/**
 * Common interface to allow all commands to use the setBuildJobTrace method
 * 
 */
public interface PublisherCommand {
    /**
     * Shared by publisher commands so a caller can hand over the job trace without knowing the
     * concrete command type.
     */
    public void setBuildJobTrace(JobTrace jobTrace);
}
