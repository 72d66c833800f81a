/*
 * Listens for distributed events whose distributedEventType field is ScheduleDeleted and drops the
 * schedule with the event's scheduleId from the shared Scheduler, so a schedule deleted elsewhere
 * stops firing here. getEventType and getCriteria state which events handleEvent receives.
 */
package com.torrotix.ubuild.services.scheduler;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.log4j.Logger;

public class ScheduleDeletedEventListener implements EventListener {

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(ScheduleDeletedEventListener.class);

    private static final Criteria[] CRITERIA = new Criteria[1];

    static {
        CRITERIA[0] = new FieldEqualsCriteria("distributedEventType", "ScheduleDeleted");
    }

    public ScheduleDeletedEventListener() {
    }

    public void handleEvent(Event event) {
        try {
            Long scheduleId = event.getLong("scheduleId");
            // No persistence session is needed because removal works only on the in-memory adapter
            // map; an id with no adapter is simply ignored.
            Scheduler.getInstance().remove(scheduleId);
        }
        catch (Exception e) {
            // Any failure, such as a null scheduleId, is logged with the event's properties
            // instead of being passed back to the event service.
            log.error("Error processing distributed event: "
                    + event.getProperties().toString(), e);
        }
    }

    public Criteria[] getCriteria() {
        return CRITERIA;
    }

    public String getEventType() {
        return "DistributedEvent";
    }

}
