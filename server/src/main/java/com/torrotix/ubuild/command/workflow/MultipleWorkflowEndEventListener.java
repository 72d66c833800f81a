package com.torrotix.ubuild.command.workflow;

import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.services.event.criteria.FieldMemberOfCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Event listener used to determine when all of a set of
 * workflows defined by a {@link List} of {@link BuildRequest}s have ended.
 *
 * <p>Instances can be instantiated and registered through the
 * {@link EventService} prior to queuing the {@link BuildRequest}s. The
 * listener can then be used with synchronized code to wait until the workflows
 * for all of the {@link BuildRequest}s have ended. When finished waiting the instance
 * should then be unregistered.
 */
class MultipleWorkflowEndEventListener
implements EventListener, Serializable {

    /*************************************************************
     * Fields.
     *************************************************************/

    private final List requests;
    /**
     * Holds the workflow of every case that ended with a non-successful status, in arrival order.
     * getFailedWorkflows() hands out this same list.
     */
    protected List failedWorkflows = new ArrayList();

    /*************************************************************
     * Construction.
     *************************************************************/

    /**
     * Constructor.
     *
     * @param  requests  The requests associated with the workflows.
     */
    public MultipleWorkflowEndEventListener(List requests) {
        super();

        // Copied so that removing finished requests never changes the caller's list, which
        // RunMultipleWorkflowsRunnable still reads for logging after the wait.
        this.requests = new ArrayList(requests);
    }

    /*************************************************************
     * Public access.
     *************************************************************/

    /**
     * @return An array of criteria to ensure that only
     *         {@link WorkflowEndEvent}s for one of the
     *         requests will trigger a call to
     *         {@link #handleEvent(EventObject)}.
     */
    @Override
    public Criteria[] getCriteria() {
        return new Criteria[] { new FieldMemberOfCriteria("request", requests) };
    }

    /**
     * @return The class of events that this listener is interested in.
     */
    @Override
    public Class getEventClass() {
        return WorkflowEndEvent.class;
    }

    /**
     * The null check covers a subclass replacing the protected list with null.
     */
    public boolean hasFailure() {
        return this.failedWorkflows != null && this.failedWorkflows.size() > 0;
    }

    public List getFailedWorkflows() {
        return this.failedWorkflows;
    }

    /**
     * @return Whether any of the requests has not yet ended.
     */
    synchronized public boolean hasPendingRequests() {
        return !this.requests.isEmpty();
    }

    /**
     * Records a failed workflow and removes its request from the pending
     * requests; notifies a waiting thread once no requests remain.
     *
     * @param  event  The event associated with the workflow.
     *
     * @see com.torrotix.ubuild.services.event.EventListener#handleEvent(java.util.EventObject)
     */
    @Override
    synchronized public void handleEvent(EventObject event) {
        // The method is synchronized on this listener. notify() requires that monitor, and it also
        // makes events wait until the runner has queued every request and released the lock in
        // wait().
        if (event instanceof WorkflowEndEvent) {
            UnitOfWork uow = null;
            try {
                // start a new unit of work
                uow = createUnitOfWork();

                WorkflowCase wcase = ((WorkflowEndEvent) event).getCase();

                // A case with a null status is counted as neither failed nor successful, but its
                // request is still removed.
                if (wcase != null) {
                    // determine success
                    if (wcase.getStatus() != null && !wcase.getStatus().isSuccess()) {
                        this.failedWorkflows.add(wcase.getWorkflow());
                    }

                    // remove from request queue
                    if (requests.contains(wcase.getRequest())) {
                        requests.remove(wcase.getRequest());
                    }

                    // Once every request has ended, this wakes the one thread waiting on this
                    // listener. Later events find the list already empty and call notify() again.
                    if (requests.size() == 0) {
                        this.notify();
                    }
                }
            }
            catch (Exception e) {
                // Checked failures from creating the unit of work or reading the case are rethrown
                // unchecked. The finally block still closes the unit of work.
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
     * Provides a unit of work on which to perform persistence
     * operations.
     *
     * <p>This method exists so subclasses can parameterize the unit
     * of work if necessary.
     * @return  the UnitOfWork on which to perform persistence
     *          operations.
     *
     * @throws Exception
     */
    protected UnitOfWork createUnitOfWork()
    throws Exception {
        // Subclasses may override this to supply a different unit of work. handleEvent closes
        // whatever is returned.
        return UnitOfWork.createSystemUnitOfWork();
    }
}
