package com.torrotix.ubuild.domain.buildrequest;

/**
 * Event for when a build request fails.
 * 
 */
public class BuildRequestFailedEvent extends BuildRequestEvent {
    
    /**
     * Adds nothing to BuildRequestEvent; the class type alone marks the failure.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param buildRequest the build request
     */
    public BuildRequestFailedEvent(BuildRequest buildRequest) {
        super(buildRequest);
    }
}
