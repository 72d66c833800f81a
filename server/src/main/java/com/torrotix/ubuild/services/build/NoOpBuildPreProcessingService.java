package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.services.executor.RunnableExecutionService;

/**
 * Asynchronously determines that no build pre-processing actions need to take place.  As a result,
 * the service triggers the callback on the build pre-processing result.  The quiet period is also
 * recorded as having already elapsed.
 */
public class NoOpBuildPreProcessingService implements BuildPreProcessingService {
    
    private static NoOpBuildPreProcessingService instance = new NoOpBuildPreProcessingService();

    public static NoOpBuildPreProcessingService getInstance() {
        return instance;
    }

    private NoOpBuildPreProcessingService() {
    }
    
    /**
     * @see com.torrotix.ubuild.services.build.BuildPreProcessingService#preProcess
     */
    @Override
    public void preProcess(BuildRequest buildRequest, BuildPreProcessCallback callback) {
        // The callback is never invoked on the caller's thread.
        NoOpBuildPreProcessingRunnable runnable = new NoOpBuildPreProcessingRunnable(callback);
        
        // Run the notification asynchronously
        RunnableExecutionService.getInstance().run(runnable);
        return;
    }
    
    /**
     * @see com.torrotix.ubuild.services.build.BuildPreProcessingService#abort
     */
    @Override
    public void abort(BuildRequest request) {
        // Do nothing
    }
}
