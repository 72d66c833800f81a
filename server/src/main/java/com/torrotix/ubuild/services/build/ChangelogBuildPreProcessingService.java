/*
 * Starts revision checks for build requests in the background and stops a running one on a user's
 * request. preProcess hands the request to a ChangelogBuildPreProcessingRunnable on the execution
 * service and returns at once. abort finds the workflow through the trace id property that
 * runnable stored on the request. It then locks and reloads the job trace, pauses the workflow,
 * marks the trace ABORTED and releases every lock the trace holds. abort needs a current
 * UnitOfWork with a user.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.executor.RunnableExecutionService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Asynchronously runs a revision check workflow for a build request before the build runs,
 * and allows a running revision check to be aborted.
 */
public class ChangelogBuildPreProcessingService implements BuildPreProcessingService {
    
    private static Logger log = Logger.getLogger(ChangelogBuildPreProcessingService.class);
    
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static ChangelogBuildPreProcessingService instance = new ChangelogBuildPreProcessingService();

    public static ChangelogBuildPreProcessingService getInstance() {
        return instance;
    }

    private ChangelogBuildPreProcessingService() {
    }
    
    /**
     * @see com.torrotix.ubuild.services.build.BuildPreProcessingService#preProcess
     */
    @Override
    public void preProcess(BuildRequest buildRequest, BuildPreProcessCallback callback) {
        // Only a handle crosses threads; the runnable dereferences it inside its own UnitOfWork.
        Handle buildRequestHandle = Handle.valueOf(buildRequest);
        
        ChangelogBuildPreProcessingRunnable runnable = new ChangelogBuildPreProcessingRunnable(
                buildRequestHandle, callback);
        RunnableExecutionService.getInstance().run(runnable);
        return;
    }
    
    /**
     * @see com.torrotix.ubuild.services.build.BuildPreProcessingService#abort
     */
    @Override
    public void abort(BuildRequest request) {
        Check.nonNull(request, "request");
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        Check.nonNull(uow,      "UnitOfWork");
        // The user's name goes into the abort message, so a UnitOfWork without a user is rejected
        // up front.
        Check.nonNull(uow.getUser(), "UnitOfWork.User");
        
        JobTrace jobTrace = request.getJobTrace();
        
        PropertyValue traceIdPropertyValue = request.getPropertyValue("revision.check.trace.id");
        
        // A request with no job trace, or whose revision check never stored a trace id, cannot be
        // aborted, and the caller gets an IllegalArgumentException.
        if (jobTrace == null || traceIdPropertyValue == null || traceIdPropertyValue.getValue() == null) {
            throw new IllegalArgumentException("Request does not have a revision check to abort.");
        }
        
        // UUID.fromString also throws IllegalArgumentException if the stored value is not a valid
        // UUID.
        UUID traceId = UUID.fromString(traceIdPropertyValue.getValue());
        
        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        
        JobTrace lockedJobTrace = null;
        
        LoggingContext context = LoggingContext.open(jobTrace);
        try {
            // Ensure no one else modifies things...
            lockedJobTrace = uow.lockAndReload(jobTrace);
            
            // Get the current status
            JobStatusEnum status = lockedJobTrace.getStatus();
            
            // Only RUNNING, QUEUED or WAITING_ON_AGENTS traces are aborted; for any other status
            // nothing changes, but the finally block still releases the lock.
            if (JobStatusEnum.RUNNING.equals(status) || JobStatusEnum.QUEUED.equals(status)
                    || JobStatusEnum.WAITING_ON_AGENTS.equals(status)) {
                
                // Update the request message...
                String message = "User '" + uow.getUser().getName() + "' is aborting revision check for request " + request.getId();
                
                log.info(message);
                request.logMessage(message);
                
                request.writeLogs();
                
                // Stop processing...
                try {
                    // Waits for the pause to finish before marking the trace; a failure is
                    // rethrown unchecked, which skips the status change while the finally block
                    // still releases locks.
                    Future<?> pause = workflowRuntime.pauseWorkflow(traceId);
                    pause.get();
                }
                
                catch (Exception e) {
                    throw new RuntimeException("Error aborting the workflow runtime instance of the workflow", e);
                }
                
                // Mark the job trace as aborted
                Date abortedDate = new Date();
                
                lockedJobTrace.setStatus(JobStatusEnum.ABORTED);
                
                // A trace aborted before it started, such as a QUEUED one, gets the abort time as
                // both start and end date.
                if (lockedJobTrace.getStartDate() == null) {
                    lockedJobTrace.setStartDate(abortedDate);
                }
                
                lockedJobTrace.setEndDate(abortedDate);
                
                uow.commit();
            }
        }
        
        catch (PersistenceException e) {
            // Persistence failures are logged and not rethrown, so the caller is not told the
            // abort failed.
            log.error("Failed to abort revision check for request " + request.getId(), e);
        }
        
        finally {
            // Release...
            context.close();
            
            // Null when lockAndReload failed, in which case there is no lock to release.
            if (lockedJobTrace != null) {
                uow.releaseObjectLock(lockedJobTrace);
                
                removeLocks(lockedJobTrace);
            }
        }
    }

    /**
     * Removes all locks for the lock acquirer.
     *
     * @param lockAcquirer The lock acquirer to remove the locks for.
     */
    protected void removeLocks(LockAcquirer lockAcquirer) {
        // Without a lock manager there is nothing to release, and the method does nothing.
        LockManager lm = LockManagerService.getLockManager();
        
        if (lm != null) {
            lm.abortAcquirerWaitingForLocks(lockAcquirer);
            
            for (Lock lock : lm.getAllLocksForLockAcquirer(lockAcquirer)) {
                lock.release();
            }
        }
    }
}
