package com.torrotix.ubuild.services.build;

import java.util.Date;

/**
 * Runnable object to asynchronously invoke a callback
 */
class NoOpBuildPreProcessingRunnable implements Runnable {
    
    private final BuildPreProcessCallback callback;
    private final BuildPreProcessingResult result;
    
    NoOpBuildPreProcessingRunnable(BuildPreProcessCallback callback) {
        this.callback = callback;
        
        // Built in the constructor, so the quiet period date is when preProcess was called, not
        // when the executor runs this.
        this.result = new BuildPreProcessingResult();
        
        // Nothing to pre-process, so the quiet period ends at the time this result is created.
        result.setQuietPeriodDate(new Date());
        result.logMessage("No build pre-processing actions needed.");
    }

    
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        callback.callback(result);
    }
}
