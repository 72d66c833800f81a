/*
 * Handles distributed ScheduleStored events by reloading the schedule by id and bringing the
 * shared Scheduler into line with it. An active schedule is added or replaced, and a missing or
 * inactive one is removed. Errors are logged and never rethrown, so a bad event does not reach the
 * event dispatcher.
 */
package com.torrotix.ubuild.services.scheduler;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.apache.log4j.Logger;

public class ScheduleStoredEventListener implements EventListener {

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(ScheduleStoredEventListener.class);

    private static final Criteria[] CRITERIA = new Criteria[1];

    static {
        CRITERIA[0] = new FieldEqualsCriteria("distributedEventType", "ScheduleStored");
    }

    public ScheduleStoredEventListener() {
    }

    public void handleEvent(Event event) {
        try {
            // Opening the system unit of work is the step whose PersistenceException the outer
            // catch handles. Errors from restore and scheduling are caught by the inner block.
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            try {
                Long scheduleId = event.getLong("scheduleId");
                Schedule schedule = ScheduleFactory.getInstance().restore(scheduleId);
                
                // Scheduler.add first unschedules any adapter already held for this id, so a
                // schedule stored again replaces its old triggers instead of doubling them.
                if ((schedule != null) && schedule.isActive()) {
                    Scheduler.getInstance().add(schedule);
                }
                else {
                    Scheduler.getInstance().remove(scheduleId);
                }
            }
            catch (Exception e) {
                log.error("Error processing distributed event: "
                        + event.getProperties().toString(), e);
            }
            finally {
                // The unit of work is closed whether restore or scheduling succeeded or failed.
                uow.close();
            }
        }
        catch (PersistenceException ex) {
            log.error("Unable to handle schedule stored event", ex);
        }
    }

    public Criteria[] getCriteria() {
        return CRITERIA;
    }

    public String getEventType() {
        return "DistributedEvent";
    }

}
