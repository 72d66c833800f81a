package com.torrotix.ubuild.services.notification;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.InMemoryCleanupWorkflowEventListener;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhen;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.workflow.ServiceRegistryWorkflowRuntimeLookup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This service listens for and processes NotificationEvents.
 *
 */
public class NotificationService {

    private static final Logger log = Logger.getLogger(NotificationService.class.getName());

    /**
     * Created eagerly, and the constructor is private, so every caller shares this instance and
     * its single listener.
     */
    private static final NotificationService instance = new NotificationService();
    public static synchronized NotificationService getInstance() {
        return NotificationService.instance;
    }

    private final NotificationActivityGraphFactory activityGraphFactory = new NotificationActivityGraphFactory();

    private final List<EventListener> listeners = new ArrayList<EventListener>();

    private boolean started;

    private NotificationService() {
        // The listener is created once, so start and shutdown register and remove the same object.
        this.listeners.add(new NotificationEventListener(this));
    }

    /**
     * Starts the service.
     */
    public synchronized void start() {
        // Repeated calls do nothing, so the listener is never registered twice.
        if (!this.started) {
            for (EventListener listener : this.listeners) {
                EventService.getInstance().registerEventListener(listener);
            }
            this.started = true;
        }
    }

    /**
     * Stops this service.
     */
    public synchronized void shutdown() {
        // Calling this before start, or twice, does nothing.
        if (this.started) {
            for (EventListener listener : this.listeners) {
                EventService.getInstance().removeEventListener(listener);
            }
            this.started = false;
        }
    }

    /**
     * For given notification scheme returns the list of who/when entries that accept the event.
     * @param scheme scheme
     * @param event event
     * @return list List of who/when entries that accepted the event. Will not be null.
     */
    protected List<NotificationSchemeWhoWhen> getEventAcceptorsFromScheme(NotificationScheme scheme, EventObject event) {
        // Never null. If reading the scheme or a selector throws, the error is logged and the
        // entries accepted before the failure are still returned.
        List<NotificationSchemeWhoWhen> acceptorList = new LinkedList<>();
        // iterate through the scheme's who/when entries
        try {
            NotificationSchemeWhoWhen[] whoWhenArray = scheme.getWhoWhenArray();
            for (NotificationSchemeWhoWhen element : whoWhenArray) {
                if (element.getWhenSelector().accept(event)) {
                    acceptorList.add(element);
                }
            }
        }
        catch (Exception e) {
            log.error(e, e);
        }
        return acceptorList;
    }

    /**
     * Handles the given notification event by running a notification job
     * for the who/when entries of the event's notification scheme that accept it.
     * @param notificationEvent the event to handle for notification
     */
    protected void handleNotificationEvent(NotificationEvent notificationEvent) {
        EventObject event = (EventObject) notificationEvent;
        UnitOfWork uow = null;

        if (log.isTraceEnabled()) {
            log.trace("Received notification event");
        }
        try {
            // A system unit of work spans the scheme lookup and the graph run. The finally block
            // closes it even when these fail.
            uow = UnitOfWork.createSystemUnitOfWork();
            final NotificationScheme scheme = notificationEvent.getNotificationScheme();
            // Events without a scheme are dropped without logging.
            if (null != scheme) {
                final List<NotificationSchemeWhoWhen> acceptorList = getEventAcceptorsFromScheme(scheme, event);
                // No job is started when no entry accepts the event.
                if (!acceptorList.isEmpty()) {
                    // Create and run an Activity Graph as the notification job
                    ActivityGraph activityGraph =
                            this.activityGraphFactory.createActivityGraphForNotificationEvent(scheme, acceptorList, notificationEvent);
                    runActivityGraph(activityGraph);
                }
                else {
                    log.trace("Scheme '" + scheme.getName() + "' is not interested in event " + event);
                }
            }
        }
        catch (Exception e) {
            // Errors are logged, not rethrown, so a failing event never reaches the event
            // service's caller.
            log.error("Error processing BuildRequestEvent for notification", e);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Returns the workflow trace id. Any failure from the runtime propagates to the caller.
     */
    protected UUID runActivityGraph(ActivityGraph activityGraph)
            throws Exception {
        // Use the WorkflowRuntime service to create the workflow
        final WorkflowRuntime workflowRuntime =
                ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);

        // get() blocks until the runtime has created the workflow and returned its trace id.
        final UUID workflowTraceId = workflowRuntime.createWorkflow(activityGraph, null).get();

        final ServiceRegistryWorkflowRuntimeLookup runtimeLookup = new ServiceRegistryWorkflowRuntimeLookup();

        // Add a cleanup listener
        final InMemoryCleanupWorkflowEventListener eventListener = new InMemoryCleanupWorkflowEventListener(
                runtimeLookup, activityGraph);
        // Attached before startWorkflow, so the cleanup listener is already in place when the
        // workflow emits its first event.
        workflowRuntime.addWorkflowEventListener(workflowTraceId, eventListener);

        // Start the workflow
        workflowRuntime.startWorkflow(workflowTraceId);
        // Return the workflow trace id
        return workflowTraceId;
    }
}
