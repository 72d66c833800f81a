/*
 * Resolves the configured work directory script to a path and makes it the job's work directory
 * through WorkDirPath, passing along whether prior locks are to be released, then reports success.
 */
package com.torrotix.ubuild.step.workdir;

import com.torrotix.ubuild.domain.workdir.SetWorkDirStepConfig;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.runtime.scripting.properties.WorkDirPath;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import org.apache.log4j.Logger;

/**
 *
 * Sets the working directory for the job
 */
public class SetWorkDirStep extends Step {
    
    private static Logger log = Logger.getLogger(SetWorkDirStep.class);
    private static final long serialVersionUID = 1L;
    private SetWorkDirStepConfig stepConfig;
    
    /**
     * CTOR
     */
    public SetWorkDirStep(SetWorkDirStepConfig config) {
        // Goes through the protected setter, as execute reads the config only through the matching
        // getter.
        setStepConfig(config);
    }
    
    /**
     * @see com.torrotix.ubuild.step.Step#execute(com.torrotix.ubuild.step.StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        try {
            /* Grab the work dir script and evaluate it. */
            WorkDirScript workDirConfig = getStepConfig().getWorkDirScript(); 
            String workDirPath = workDirConfig.getResolvedPath();
            
            // The config's release flag is forwarded as the third argument; the second is always
            // false here.
            WorkDirPath.setPath(workDirPath, false, getStepConfig().isReleasingPriorLocks());
            
            log.info("Set Job Work Dir to path '" + workDirPath + "'.");
            
            callback.executionComplete(JobStatusEnum.SUCCESS);
        } catch (Exception e) {
            // Only Exception is caught, so an Error escapes unwrapped; every other failure,
            // including a null script, becomes a StepExecutionException with a fixed message.
            throw new StepExecutionException("Error setting working directory", e);
        }
    }


    /**
     * @param stepConfig the stepConfig to set
     */
    protected void setStepConfig(SetWorkDirStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }


    /**
     * @return the stepConfig
     */
    protected SetWorkDirStepConfig getStepConfig() {
        return stepConfig;
    }

}
