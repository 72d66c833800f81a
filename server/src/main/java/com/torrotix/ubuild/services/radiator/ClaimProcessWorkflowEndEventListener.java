/*
 * Drops the claim on a process once one of its workflow runs ends with a success status, going
 * through ClaimProcessService's shared instance. It handles only WorkflowEndEvent objects and
 * ignores any other event. The work runs inside a system unit of work, which is committed after
 * the claim step and always closed.
 */
package com.torrotix.ubuild.services.radiator;

import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;

import org.apache.log4j.Logger;

public class ClaimProcessWorkflowEndEventListener implements EventListener {
    
    private static final Logger log = Logger.getLogger(ClaimProcessWorkflowEndEventListener.class);
    
    @Override
    public void handleEvent(EventObject event) {
        if (event instanceof WorkflowEndEvent) {
            // Declared outside the try so the finally block can close it even when a later step
            // throws.
            UnitOfWork uow = null;
            
            try {
                uow = UnitOfWork.createSystemUnitOfWork();
                
                WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) event;
                WorkflowCase workflowCase = workflowEndEvent.getSource();
                WorkflowStatusEnum status = workflowCase.getStatus();
                // A failed or other non-success status leaves the claim in place.
                if (status.isSuccess()) {
                    Workflow process = workflowCase.getWorkflow();
                    // remove any claim now that we know the process succeeded
                    ClaimProcessService.getInstance().removeClaim(process.getId());
                    
                }
                
                uow.commit();
            }
            catch (Exception e) {
                log.error("Error handling WorkflowEndEvent event", e);
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
        
    }

    @Override
    public Class getEventClass() {
        return WorkflowEndEvent.class;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

}
