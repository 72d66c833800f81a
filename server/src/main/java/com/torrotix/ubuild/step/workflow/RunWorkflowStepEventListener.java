/*
 * Waits for one child workflow request started by RunWorkflowStep to end, then completes the
 * waiting step. The event service delivers WorkflowEndEvents whose request field equals the stored
 * request. On such an event the listener unregisters itself and reports SUCCESS to the callback,
 * without checking how the child workflow ended.
 */
package com.torrotix.ubuild.step.workflow;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.StepExecutionCallback;

import java.io.Serializable;
import java.util.EventObject;

/**
 * Handles events for sub-workflows launched by an invoking workflow.
 *
 */
public class RunWorkflowStepEventListener implements EventListener, Serializable {
    private static final long serialVersionUID = 1L;
    
    private final BuildRequest request;
    private final StepExecutionCallback callback;
    
    RunWorkflowStepEventListener(BuildRequest request, 
                                     StepExecutionCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    public Class<?> getEventClass() {
        return WorkflowEndEvent.class;
    }

    public Criteria[] getCriteria() {
        FieldEqualsCriteria criteria =
            new FieldEqualsCriteria("request", request);
        return new Criteria[] {criteria};
    }

    /**
     * A system unit of work stays open while the listener is removed and the callback runs, and it
     * is closed in finally even when either call throws. Any exception is rethrown unchecked.
     */
    public void handleEvent(EventObject event) {
        if (event instanceof WorkflowEndEvent) {
            UnitOfWork uow = null;
            
            try {
                uow = UnitOfWork.createSystemUnitOfWork();

                EventService.getInstance().removeEventListener(this);
                callback.executionComplete(JobStatusEnum.SUCCESS);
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
}
