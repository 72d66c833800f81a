/*
 * Lets a thread block until a WorkflowPropertyJobExecutionCompleteEvent with a given UUID arrives.
 * handleEvent ignores events for other ids; on a match it sets the completed flag and wakes all
 * waiters under the same monitor. waitForCompletion waits only while that flag is false, so a
 * completion that arrived earlier returns at once.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;
import java.util.UUID;

public class WorkflowPropertyJobExecutionCompleteEventListener
implements EventListener {
    
    private final UUID id;
    
    volatile boolean completed = false;
    
    public WorkflowPropertyJobExecutionCompleteEventListener(UUID id) {
        this.id = id;
    }
    
    @Override
    public Class getEventClass() {
        return WorkflowPropertyJobExecutionCompleteEvent.class;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public void handleEvent(EventObject event) {
        WorkflowPropertyJobExecutionCompleteEvent completeEvent = (WorkflowPropertyJobExecutionCompleteEvent) event;
        
        if (id.equals(completeEvent.getId())) {
            complete();
        }
    }

    private synchronized void complete() {
        completed = true;
        
        notifyAll();
    }
    
    public synchronized void waitForCompletion() 
            throws InterruptedException {
        
        if (!completed) {
            wait();
        }
    }

    /**
     * Following Object.wait, a maxWaitMs of 0 waits without limit; any positive value returns
     * after about that many milliseconds even if no matching event came.
     */
    public synchronized void waitForCompletion(long maxWaitMs) 
                    throws InterruptedException {
        
        if (!completed) {
            wait(maxWaitMs);
        }
    }
}
