package com.torrotix.ubuild.domain.buildrequest;

/**
 * Event for when a build for a build request is not needed.
 *
 */
public class BuildRequestBuildNotNeededEvent extends BuildRequestEvent {

    /**
     * Adds nothing to BuildRequestEvent; the class type alone marks this outcome.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param buildRequest the build request
     */
    public BuildRequestBuildNotNeededEvent(BuildRequest buildRequest) {
        super(buildRequest);
    }
}
