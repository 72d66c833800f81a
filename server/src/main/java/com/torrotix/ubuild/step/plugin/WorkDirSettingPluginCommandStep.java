package com.torrotix.ubuild.step.plugin;

import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.runtime.scripting.properties.WorkDirPath;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

/**
 * A plugin command step which sets the working directory prior to execution.
 */
public class WorkDirSettingPluginCommandStep extends PluginCommandStep {

    private static final long serialVersionUID = 1L;

    private final WorkDirScript workDirScript;

    /**
     * Create a new plugin command step with a working directory script.
     */
    public WorkDirSettingPluginCommandStep(PluginCommandStepConfig config,
            WorkDirScript workDirScript) {

        super(config);
        this.workDirScript = workDirScript;
    }

    /**
     * Get/create working directory and proceed with normal execution.
     * @see com.torrotix.ubuild.step.plugin.PluginCommandStep#execute(
     *        com.torrotix.ubuild.step.StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        // Resolve and set the working directory before executing the command.
        String workDirPath = workDirScript.getResolvedPath();
        try {
            // This must succeed before super.execute, so the command runs in this directory. Any
            // failure is wrapped as StepExecutionException and the command is not run.
            WorkDirPath.setPath(workDirPath, false, false);
        }
        catch (Exception e) {
            throw new StepExecutionException("Error acquiring working directory", e);
        }

        super.execute(callback);
    }
}
