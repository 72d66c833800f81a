package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.PreProcessConfig;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The runnable which waits until no repository trigger event has been merged for a build
 * request during the merge period, then reports the quiet period date to the callback.
 * 
 * <p>
 * It creates its own unit of work so it can change the state of persistent classes needed
 * within its run method.
 * <p>
 * It also needs to know the time when the last repository trigger event was received for this build
 * request (project workflow). 
 */
public class RepositoryTriggerBuildPreProcessRunnable implements Runnable {
    /**
     * Get a logger.
     */
    private static final Logger log = 
        Logger.getLogger(RepositoryTriggerBuildPreProcessRunnable.class);

    private final Handle buildRequestHandle;

    private final BuildPreProcessCallback callback;
    
    private final RepositoryTriggerBuildPreProcessingService service;

    /**
     * @param buildRequestHandle the handle of the request to process
     * @param callback the code to call when quiet period completes
     * @param service the service, used to get some values
     */
    RepositoryTriggerBuildPreProcessRunnable(
        Handle buildRequestHandle, 
        BuildPreProcessCallback callback,
        RepositoryTriggerBuildPreProcessingService service) {
        
        this.buildRequestHandle = buildRequestHandle;
        this.callback = callback;
        this.service = service;
    }

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // The result to return when finished
        BuildPreProcessingResult result = new BuildPreProcessingResult();
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.createSystemUnitOfWork();
            
            BuildRequest buildRequest = (BuildRequest) buildRequestHandle.dereference();
            
            // The date is set from the request up front, so a result that carries an exception
            // still has the request's own date.
            result.setQuietPeriodDate(buildRequest.getQuietPeriodDate());
                
            Project project = buildRequest.getProject();
            Workflow workflow = buildRequest.getWorkflow();
            
            ProjectTemplate template = project.getTemplate();
            PreProcessConfig config = template.getPreProcessConfig();
            long mergePeriod = config.getResolvedMergePeriodMillis(buildRequest);
            
            try {
                long latestRevisionTime = service.getLastRepositoryEventTime(buildRequest);            
                
                // For example, a last event at 10,000 ms with a 60,000 ms merge period waits until
                // 70,000. The time is read again after every sleep, so a newly merged event pushes
                // the deadline out.
                long requiredWaitTime = latestRevisionTime + mergePeriod;
                while (requiredWaitTime > System.currentTimeMillis()) {
                    // The extra 100 ms wakes the thread just past the deadline, so the loop does
                    // not spin on a time that is barely short of it.
                    long sleepTime = (requiredWaitTime - System.currentTimeMillis()) + 100;
                    if (sleepTime > 0) {
                        if (log.isDebugEnabled()) {
                            log.debug(project.getName() + " - " + workflow.getName() 
                                + " sleeping " + sleepTime + " ms.");
                        }
                        Thread.sleep(sleepTime);
                    }
                    latestRevisionTime = service.getLastRepositoryEventTime(buildRequest);
                    requiredWaitTime = latestRevisionTime + mergePeriod;
                }
                
                // A time of 0 means no event time is known, as for a manual request with no merged
                // events, so the current time is used.
                if (latestRevisionTime == 0L) {
                    result.setQuietPeriodDate(new Date());
                }
                else {
                    result.setQuietPeriodDate(new Date(latestRevisionTime));
                }
            }
            catch (InterruptedException ie) {
                // A null date signals that the quiet period did not complete.
                result.setQuietPeriodDate(null);
            }
            finally {
                // This runs on success and on interrupt, and it drops the merged times for this
                // request's key.
                service.resetIsBuildingFlag(buildRequest);
            }
        }
        catch (PersistenceException e) {
            result.setException(e);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
        // This is reached after the unit of work is closed, including after a
        // PersistenceException. Any other runtime exception propagates and skips it.
        callback.callback(result);
    }
}
