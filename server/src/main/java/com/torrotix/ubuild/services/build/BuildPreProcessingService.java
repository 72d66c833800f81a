package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;

/**
 * Implementations report through the callback instead of returning a result, so completion may
 * come later than the call.
 */
public interface BuildPreProcessingService {

    /*
     * Perform any pre-processing necessary to the BuildRequest
     */
    public void preProcess(BuildRequest buildRequest, BuildPreProcessCallback callback);
    
    /*
     * Abort any pre-processing for the BuildRequest
     */
    public void abort(BuildRequest buildRequest);
}
