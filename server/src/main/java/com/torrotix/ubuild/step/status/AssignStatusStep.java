/*
 * Adds the configured status to the current build life, recording this step's job trace as its
 * origin, then commits and reports success. The build life is locked and reloaded within the
 * current unit of work before the change is made.
 */
package com.torrotix.ubuild.step.status;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOriginJobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.status.AssignStatusStepConfig;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import org.apache.log4j.Logger;

/**
 * Assigns the configured status to the current build life.
 */
public class AssignStatusStep extends Step {

    // logger
    private static final Logger log = Logger.getLogger(AssignStatusStep.class);

    // serialization version id
    private static final long serialVersionUID = 1L;
    
    // the step config
    private AssignStatusStepConfig config = null;
    
    /**
     * constructor
     */
    public AssignStatusStep(AssignStatusStepConfig config) {
        this.config = config;
    }

    /**
     * @see com.torrotix.ubuild.step.Step#execute(com.torrotix.ubuild.step.StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        try {
            JobTrace jobTrace = this.getStepTrace().getJobTrace();
            
            Status status = config.getStatus(); 
            // A missing status raises a StepExecutionException that the first catch rethrows
            // unchanged, keeping its message instead of wrapping it.
            if (status == null) {
                throw new StepExecutionException("No Status specified.");
            }
            
            BuildLife buildLife = BuildLifeLookup.getCurrent();
            UnitOfWork uow = UnitOfWork.getCurrent();
            // addStatus must act on the reloaded, locked instance returned here, not the one from
            // the lookup.
            buildLife = uow.lockAndReload(buildLife);
            
            BuildLifeStatusOriginJobTrace origin = new BuildLifeStatusOriginJobTrace(jobTrace);
            buildLife.addStatus(status, origin);
            
            // Committing before the log line and callback means success is only reported once the
            // status is stored.
            uow.commit();

            log.info("Assigned status " + status.getName());
            
            callback.executionComplete(JobStatusEnum.SUCCESS);
        } catch (StepExecutionException see) {
            throw see;
        } catch (Throwable e) {
            // Any other failure, including runtime exceptions and Errors, is wrapped with its
            // message.
            throw new StepExecutionException(e.getMessage(), e);
        }
    }
}
