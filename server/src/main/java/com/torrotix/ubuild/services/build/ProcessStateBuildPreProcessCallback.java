package com.torrotix.ubuild.services.build;

/**
 * Implementation of a callback that passes on the result of a pre-processing 
 * request to the corresponding request context
 */
class ProcessStateBuildPreProcessCallback implements BuildPreProcessCallback {
    
    private final RequestContext context;
    private final ProcessState processState;
    
    ProcessStateBuildPreProcessCallback(RequestContext context, ProcessState processState) {
        this.context = context;
        this.processState = processState;
    }

    @Override
    public void callback(BuildPreProcessingResult result) {
        // Hands the result to the context together with the process state given at construction.
        context.callbackQuietPeriodCompleted(processState, result);
    }
}
