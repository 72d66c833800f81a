/*
 * Deletes working-directory lockable resources last used before a cutoff date. It loads the
 * candidates with a date-and-type query, checks each date again and commits each deletion in its
 * own transaction. A failed deletion is cancelled and logged, and the loop moves on. After every
 * resource has been tried, any failure makes the step throw instead of reporting success to the
 * callback.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.lock.ResourceTypes;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class CleanupLockableResourcesStep extends Step {
    private static Logger log = Logger.getLogger(CleanupLockableResourcesStep.class);
    private static final long serialVersionUID = 1L;
    
    /**
     * The cutoff: only resources last used or created strictly before this date are deleted.
     */
    private Date safeDate;
    
    public CleanupLockableResourcesStep(Date safeDate) {
        this.safeDate = safeDate;
    }

    /**
     * @see com.torrotix.ubuild.step.Step#execute(com.torrotix.ubuild.step.StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        try {
            // One unit of work is reused and committed after each deletion, so a failure rolls
            // back only that resource.
            UnitOfWork uow = UnitOfWork.getCurrent();
            boolean hadFailures = false;
            DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
            
            log.info("Cleaning up Lockable Resources last used before " 
                    + formatter.format(safeDate));
            
            LockableResource[] resources = LockableResourceFactory.getInstance()
                    .restoreAllLastUsedBeforeForType(safeDate, ResourceTypes.WORK_DIR);

            log.info("Found " + resources.length + " working directory lockable resources to clean up.");
            for (LockableResource resource : resources) {
                // doubly sure that the resource is before the safe date
                if (safeDate.after(resource.getLastUsedOrCreated())) {
                    log.info("Deleting working directory lockable resource " + resource.getName());
                    try {
                        resource.delete();
                        uow.commit();
                    }
                    catch (PersistenceException e) {
                        // The failure is recorded rather than thrown, so the remaining resources
                        // are still processed.
                        hadFailures = true;
                        log.error("Unable to delete working directory lockable resource " 
                                + resource.getName() + ": " + e.getMessage());
                        try {
                            // Cancelling discards the failed deletion before the next commit. A
                            // failure while cancelling is ignored.
                            uow.cancel();
                        }
                        catch (PersistenceException e2) {
                            // continue
                        }
                    }
                }
            }
            
            // Reached only after the loop ends. In this case the callback is never told SUCCESS.
            if (hadFailures) {
                throw new StepExecutionException("Errors occurred cleaning up "
                                                 + "unused working directory lockable resources.");
            }
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        catch (PersistenceException e) {
            // Failures from the restore query or the unit of work surface here as a step failure.
            throw new StepExecutionException(e);
        }
    }

}
