/*
 * Receives a build pre-processing result once it is available.
 */
package com.torrotix.ubuild.services.build;

public interface QuietPeriodResultCallback {
    public void notifyOnResult(BuildPreProcessingResult result);
}
