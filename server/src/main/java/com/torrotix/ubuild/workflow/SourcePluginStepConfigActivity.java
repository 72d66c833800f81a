/*
 * Runs a step configuration like StepConfigActivity and also keeps a handle to a source
 * configuration.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.step.StepConfig;

import org.apache.log4j.Logger;

public class SourcePluginStepConfigActivity
    extends StepConfigActivity {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(SourcePluginStepConfigActivity.class);

    /**
     * Set once from the constructor argument and never reassigned.
     */
    private final Handle sourceConfigHandle;

    public SourcePluginStepConfigActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory,
                                          StepConfig stepConfig, Handle sourceConfigHandle) {
        super(name, contextFactory, stepConfig);
        this.sourceConfigHandle = sourceConfigHandle;
    }
}
