/*
 * Bridges the workflow engine to the event service. When the pre-processing workflow completes, it
 * posts a BuildPreProcessCompleteEvent for its build request. A
 * BuildPreProcessCompleteEventListener registered for that id then reacts to it.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.ubuild.services.event.EventService;

import java.util.EventObject;

public class BuildPreProcessWorkflowEventListener extends WorkflowEventListener {

    private static final long serialVersionUID = 1L;

    private final Long buildRequestId;
    
    public BuildPreProcessWorkflowEventListener(Long buildRequestId) {
        this.buildRequestId = buildRequestId;
    }
    
    @Override
    public void onCompleted(EventObject event) {
        EventService.getInstance().sendEvent(new BuildPreProcessCompleteEvent(buildRequestId));
    }
}
