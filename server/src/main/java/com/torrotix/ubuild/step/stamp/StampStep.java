/*
 * Records a stamp on the current build life and publishes it as the workspace version. An archived
 * build life is being unarchived, so its latest existing stamp is reused and nothing is added;
 * otherwise the configured value is resolved, checked, locked in and stored against this job
 * trace. The unit of work is committed on both paths before success is reported, and any failure
 * inside the try reaches the caller as a StepExecutionException.
 */
package com.torrotix.ubuild.step.stamp;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import org.apache.log4j.Logger;

public class StampStep extends Step {
    
    private static Logger log = Logger.getLogger(StampStep.class);
    private static final long serialVersionUID = 1L;
    private StampStepConfig stepConfig = null;
    

    public StampStep(StampStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        
        // Fetched outside the try, so a failure here propagates without being wrapped.
        JobTrace jobTrace = this.getStepTrace().getJobTrace();
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            BuildLife buildLife = BuildLifeLookup.getCurrent();
    
            if (buildLife.isArchived()) {
                log.info("Skipping stamping during unarchiving");
                WorkspaceVersion.set(buildLife.getLatestStamp().getStampValue());
            }
            else {
                /* Get the resolved value of the configured stamp.  If it is null or
                 * empty then throw exception */
                String value = stepConfig.getResolvedValue();
        
                if (value == null || value.equals("")) {
                    throw new IllegalArgumentException("Stamp must be non-empty");
                }
                
                /* Set the workspace version */
                WorkspaceVersion.set(value);
        
                // The build life is locked and reloaded before addStamp so the change is made on
                // the instance the unit of work holds locked.
                buildLife = uow.lockAndReload(buildLife);
                buildLife.addStamp(value, jobTrace);
            }
            
            uow.commit();
            
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        catch (Throwable t) {
            throw new StepExecutionException(t.getMessage(), t);
        }
    }
}
