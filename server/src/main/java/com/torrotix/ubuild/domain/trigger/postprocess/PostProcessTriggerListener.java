/*
 * Reacts to the end of a workflow run by firing the post-process triggers attached to that
 * workflow. It registers for WorkflowEndEvent and opens a system unit of work for each event. It
 * walks the finished workflow's triggers, skips every one that is not a PostProcessTrigger, and
 * checks each remaining trigger's condition against the status of the run's workflow case.
 * Matching triggers are fired with the current time, no extra properties and the event itself as
 * the cause. The unit of work is closed in finally whether or not triggering succeeds.
 */
package com.torrotix.ubuild.domain.trigger.postprocess;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.Date;
import java.util.EventObject;

/**
 * PostProcessTriggerListener defines the trigger's event listener.  The 
 *   listener wakes up when specific process completes (when processes are
 *   run) and check if it has other processes that are supposed to be run.
 */
public class PostProcessTriggerListener implements EventListener {

    /**
     * @see com.torrotix.ubuild.services.event.EventListener#handleEvent
     *      (java.util.EventObject)
     */
    public void handleEvent(EventObject event) {
        UnitOfWork uow = null;
        try {
            // Opened before any lookup so that the trigger, request and workflow reads, and the
            // request built inside trigger, all run in this unit of work.
            uow = UnitOfWork.createSystemUnitOfWork();

            // The cast holds because getEventClass registers this listener for WorkflowEndEvent
            // only.
            WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) event;
            Workflow process = workflowEndEvent.getWorkflow();
            
            Trigger[] triggers = process.getTriggerArray();
            
            for (Trigger trigger : triggers) {
                if (trigger instanceof PostProcessTrigger) {
                    PostProcessTrigger postProcessTrigger = 
                        (PostProcessTrigger) trigger;
                    PostProcessTriggerConditionEnum condition = 
                        postProcessTrigger.getCondition();

                    BuildRequest request = 
                        workflowEndEvent.getBuildRequest();
        
                    // The run's outcome comes from the workflow case of the build request carried
                    // by the event.
                    WorkflowCase workflowCase = 
                        request.getWorkflowCase();
                    WorkflowStatusEnum status = 
                        workflowCase.getStatus();
                    
                    // ALWAYS fires regardless of status; ON_SUCCESS needs isSuccess; ON_FAILURE
                    // needs isDone and not isSuccess, so a status that is not done fires only
                    // ALWAYS triggers. The condition must be non-null, since equals is called on
                    // it.
                    boolean shouldTriggerRun = false;
                 
                    if (condition.equals(
                            PostProcessTriggerConditionEnum.ALWAYS)) {
                        shouldTriggerRun = true;
                    }
                    else if (condition.equals(
                            PostProcessTriggerConditionEnum.ON_SUCCESS) 
                        && status.isSuccess()) {
                        shouldTriggerRun = true;
                    }
                    else if (condition.equals(
                            PostProcessTriggerConditionEnum.ON_FAILURE) 
                        && (status.isDone() && !status.isSuccess())) {
                        shouldTriggerRun = true;
                    }
        
                    if (shouldTriggerRun) {
                        // The event is passed as the cause because trigger reads the build life
                        // from it; passing null properties means only the trigger's own values are
                        // used.
                        postProcessTrigger.trigger(
                            new Date(), null, event);
                    }                    
                }
            }
        }
        catch (PersistenceException e) {
            // A PersistenceException from creating the unit of work or from the lookups is
            // rethrown unchecked.
            throw new RuntimeException(
                "Error creating Unit Of Work while "
                    + "checking post-process triggers");
        }
        finally {
            // The unit of work is null only when creating it failed, so there is nothing to close
            // then.
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * @see com.torrotix.ubuild.services.event.EventListener#
     *      getEventClass()
     */
    public Class<?> getEventClass() {
        // Ties this listener to workflow end events; handleEvent casts to this type.
        return WorkflowEndEvent.class;
    }

    /**
     * @see com.torrotix.ubuild.services.event.EventListener#
     *      getCriteria()
     */
    public Criteria[] getCriteria() {
        // No criteria are supplied for this listener.
        return null;
    }
}
