package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.services.executor.RunnableExecutionService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Merges repository trigger requests.  This is a singleton service.
 */
public class RepositoryTriggerBuildPreProcessingService implements BuildPreProcessingService {
    
    /**
     * Get the singleton instance.
     * @return the single service
     */
    public static RepositoryTriggerBuildPreProcessingService getInstance() {
        return instance;
    }
    
    /**
     * Get a logger.
     */
    private static final Logger log = 
        Logger.getLogger(RepositoryTriggerBuildPreProcessingService.class);

    /**
     * The singleton instance.
     */
    private static RepositoryTriggerBuildPreProcessingService instance =
        new RepositoryTriggerBuildPreProcessingService();
    
    /**
     * The hash of workflow to date for repository transactions.
     */
    private final HashMap<Long, List<Long>> hash2Date;
    /**
     * The hashes of requests which are building.
     */
    private final HashSet<Long> isBuildingHashes;
    /**
     * True if this service is shutdown or is in the process of shutting down.
     */
    private boolean isShutdown;
    
    /**
     * Create this service.
     */
    private RepositoryTriggerBuildPreProcessingService() {
        hash2Date = new HashMap<Long, List<Long>>();
        isBuildingHashes = new HashSet<Long>();
        isShutdown = false;
    }

    /**
     * Runs the merge processing for this build request.
     */
    @Override
    public void preProcess(BuildRequest buildRequest, BuildPreProcessCallback callback) {
        // A handle is passed so the runnable can dereference the request inside its own unit of
        // work on another thread.
        Handle buildRequestHandle = Handle.valueOf(buildRequest);
        
        RepositoryTriggerBuildPreProcessRunnable runnable = 
            new RepositoryTriggerBuildPreProcessRunnable(buildRequestHandle, callback, this);
        // This runs asynchronously, so preProcess returns at once and the outcome arrives only
        // through the callback.
        RunnableExecutionService.getInstance().run(runnable);
    }

    /**
     * Does nothing for this service.
     */
    @Override
    public void abort(BuildRequest request) {
    }
    
        /**
     * Keeps track of requests by workflow for each repository event.
     * @param request the request to merge
     */
    public synchronized void mergeRequest(BuildRequest request) {
        // Requests with the same workflow and the same property names share a key, whatever their
        // property values, so their times collect in one list.
        Long requestHash = hashRequest(request);
        List<Long> timeList = hash2Date.get(requestHash);
        if (timeList == null) {
            // First use, so create the list.
            timeList = new ArrayList<Long>();
            hash2Date.put(requestHash, timeList);
        }
        // The workspace date must be non-null; getTime on null throws a NullPointerException.
        Date workspaceDate = request.getWorkspaceDate();
        timeList.add(workspaceDate.getTime());
        
        if (log.isDebugEnabled()) {
            log.debug("Merging repository request of " + request.getProject().getName() 
                + " - " + request.getWorkflow().getName()
                + ", adding workspace date: " + workspaceDate);
        }
    }
    
        /**
     * Gets a hash code for this request.  The hash code is based on a combination of the
     * workflow and all the property names of a request.
     * @param request
     * @return a hash code for this.
     */
    private Long hashRequest(BuildRequest request) {
        // For example, a workflow hash of 3 with names "a" (97) and "b" (98) gives 15 + 679 + 686
        // = 1380. Because the terms are summed, the order of the names does not matter, while a
        // repeated name counts twice.
        long hashCode = 0;
        
        // The build profile's workflow is used when a profile exists; the request's own workflow
        // is used only without one.
        if (request.getBuildProfile() == null) {
            hashCode += 5 * request.getWorkflow().hashCode();
        }
        else {
            hashCode += 5 * request.getBuildProfile().getWorkflow().hashCode();
        }
        
        String[] propertyNames = request.getPropertyNames();
        for (int i = 0; i < propertyNames.length; ++i) {
            String name = propertyNames[i];
            hashCode += 7 * name.hashCode();
        }
        
        return hashCode;
    }

    /**
     * Gets the time of the last repository event merged for this build request.
     * @param request the build request merged
     * @return the date of the last merged repository event
     */
    synchronized long getLastRepositoryEventTime(BuildRequest request) {
        // The result is the largest merged time. With no merged times, a non-manual request falls
        // back to its workspace date, or to now if that is null. A manual request gets 0.
        long lastEventTime = 0L;
        List<Long> timeList = hash2Date.get(hashRequest(request));
        if (timeList != null) {
            for (Long time : timeList) {
                if (time > lastEventTime) {
                    lastEventTime = time;
                }
            }
        }
        if (lastEventTime == 0L && request.getRequestSource() != RequestSourceEnum.Manual) {
            // This was a repository request which was processed already.  Look up the request
            // time.
            lastEventTime = request.getWorkspaceDate() == null ? System.currentTimeMillis()
                : request.getWorkspaceDate().getTime();
        }
        return lastEventTime;
    }

    /**
     * Reset the building flag for this hash.
     * @param request
     */
    public void resetIsBuildingFlag(BuildRequest request) {
        synchronized (this) {
            Long hash = hashRequest(request);
            isBuildingHashes.remove(hash);
            // Clearing the times as well means the next request with this key starts from an empty
            // list.
            hash2Date.remove(hash);
        }
    }
    
    /**
     * @return True if this service is shutdown or is in the process of shutting down.
     */
    public synchronized boolean isShutdown() {
        return isShutdown;
    }
    
    /**
     * Shutdown/prepare for shutting down this service.
     */
    public synchronized void shutdown() {
        // Calling shutdown a second time throws.
        if (isShutdown()) {
            throw new IllegalStateException(
                "RepositoryTriggerBuildPreProcessingService is not running");
        }
        isShutdown = true;
    }

    /**
     * Checks that this service is shut down and logs any remaining repository triggers.
     */
    public void waitForShutdown() {
        synchronized (this) {
            // shutdown must be called before this; otherwise it throws.
            if (!isShutdown) {
                throw new IllegalStateException(
                    "RepositoryTriggerBuildPreProcessingService not shutdown");
            }
            // Leftover entries are only logged, not removed.
            if (!hash2Date.isEmpty()) {
                if (log.isDebugEnabled()) {
                    for (Map.Entry<Long, List<Long>> entry : hash2Date.entrySet()) {
                        Long hash = entry.getKey();
                        List<Long> dateList = entry.getValue();
                        log.debug("Repository trigger for request with hash: " + hash
                            + " has: " + dateList.size() + " dates");
                    }
                    log.trace("Hashes building: " + isBuildingHashes.size());
                }
            }
        }
    }
}
