/*
 * Carries the id of a build request whose pre-processing workflow finished. The id is also the
 * event source, so it must not be null.
 */
package com.torrotix.ubuild.services.build;

import java.util.EventObject;

public class BuildPreProcessCompleteEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    
    private final Long buildRequestId;
    
    public BuildPreProcessCompleteEvent(Long buildRequestId) {
        super(buildRequestId);
        this.buildRequestId = buildRequestId;
    }
    
    public Long getBuildRequestId() {
        return buildRequestId;
    }
}
