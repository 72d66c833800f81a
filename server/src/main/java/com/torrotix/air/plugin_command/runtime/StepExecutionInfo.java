package com.torrotix.air.plugin_command.runtime;

import java.util.UUID;

/**
 * The running state of one plug-in step on the agent: the process it runs, and whether it has
 * been aborted. A process handed over after the abort is stopped at once.
 */
public class StepExecutionInfo {
    private final UUID id;
    private Process process;
    private boolean aborted = false;

    public StepExecutionInfo(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public synchronized void setProcess(Process process) {
        this.process = process;
        if (aborted) {
            destroy();
        }
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    /**
     * Stops the step's process and the processes it started.
     */
    public synchronized void abort() {
        aborted = true;
        destroy();
    }

    private void destroy() {
        if (process != null) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }
}
