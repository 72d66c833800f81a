package com.torrotix.ubuild.services.build;

/**
 * Receives the outcome once pre-processing ends. The completion listener calls it from a finally
 * block, so it also runs when the lookup fails.
 */
public interface BuildPreProcessCallback {

    /*
     * This is called when the pre-processing completes.
     */
    public void callback(BuildPreProcessingResult result);
}
