/*
 * Holds one of two ways to restart a job, and is built only through its two static factories: one
 * asks for a new agent, the other names the step to restart from.
 */
package com.torrotix.ubuild.services.workflow;

import java.io.Serializable;

public class JobRestartConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private boolean selectNewAgent;
    private int restartStepIndex;
    
    /**
     * restartStepIndex stays at the int default of 0 in this config.
     */
    public static JobRestartConfig createSelectNewAgentConfig() {
        return new JobRestartConfig(true);
    }
    
    /**
     * selectNewAgent stays false here, and the index is stored as given with no range check.
     */
    public static JobRestartConfig createStepRestartConfig(int restartStepIndex) {
        return new JobRestartConfig(restartStepIndex);
    }

    private JobRestartConfig(boolean selectNewAgent) {
        this.selectNewAgent = selectNewAgent;
    }
    
    private JobRestartConfig(int restartStepIndex) {
        this.restartStepIndex = restartStepIndex;
    }

    public boolean isSelectingNewAgent() {
        return selectNewAgent;
    }

    public int getRestartStepIndex() {
        return restartStepIndex;
    }
}
