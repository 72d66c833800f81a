/*
 * Waits for a fixed set of sub-workflow requests to end and reports step completion once every one
 * has ended. The event service delivers WorkflowEndEvents whose request is one of the listed
 * requests. Each handled event records a non-successful outcome and removes its request from the
 * pending list. When the list empties, the listener unregisters itself and calls the callback with
 * SUCCESS. Failures are kept for hasFailure and getFailedWorkflows and do not change the reported
 * status.
 */
package com.torrotix.ubuild.step.workflow;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.services.event.criteria.FieldMemberOfCriteria;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.StepExecutionCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

class RunMultipleWorkflowsStepEventListener implements EventListener, Serializable {
    private static final long serialVersionUID = 1L;
    
    private final List<BuildRequest> requests;
    private final StepExecutionCallback callback;
    
    protected List<Workflow> failedWorkflows = new ArrayList<Workflow>();
    
    public RunMultipleWorkflowsStepEventListener(List<BuildRequest> requests, 
            StepExecutionCallback callback) {
        // Private copy used as the pending set that handleEvent shrinks, so the caller's list
        // stays unchanged.
        this.requests = new ArrayList<BuildRequest>(requests);
        this.callback = callback;
    }

    public Criteria[] getCriteria() {
        return new Criteria[] {
            new FieldMemberOfCriteria("request", requests),
        };
    }

    public Class<?> getEventClass() {
        return WorkflowEndEvent.class;
    }
    
    public boolean hasFailure() {
        return ((failedWorkflows != null) 
                && (failedWorkflows.size() > 0));
    }
    
    public List<Workflow> getFailedWorkflows() {
        return failedWorkflows;
    }

    /**
     * Synchronized so that end events handled at the same time cannot interleave their updates to
     * the pending list and failure list. Example: with three requests, two end events leave one
     * pending, and the third empties the list so completion is reported. A case whose status is
     * null is not counted as failed. Any exception is rethrown unchecked after the unit of work
     * opened here is closed.
     */
    public synchronized void handleEvent(EventObject event) {
        if (event instanceof WorkflowEndEvent) {
            UnitOfWork uow = null;
            
            try {
                uow = createUnitOfWork();
                WorkflowEndEvent pee = (WorkflowEndEvent) event;
                WorkflowCase wcase = pee.getSource();
                                
                if (wcase != null) {
                    if (wcase.getStatus() != null) {
                        if (!wcase.getStatus().isSuccess()) {
                            failedWorkflows.add(wcase.getWorkflow());
                        }
                    }
                    if (requests.contains(wcase.getRequest())) {
                        requests.remove(wcase.getRequest());
                    }
                    if (requests.size() == 0) {
                        EventService.getInstance().removeEventListener(this);
                        callback.executionComplete(JobStatusEnum.SUCCESS);
                    }
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
    }

    /**
     * Hook that supplies the unit of work held open while an event is handled; subclasses may
     * override it.
     */
    protected UnitOfWork createUnitOfWork()
            throws Exception {
        return UnitOfWork.createSystemUnitOfWork();
    }
}
