/*
 * Drops the cached dependency data for one build profile when a distributed event of type
 * DependenciesDeleted arrives. getEventType and getCriteria limit delivery to "DistributedEvent"
 * events whose distributedEventType field matches. handleEvent turns the event's profileId into a
 * BuildProfile handle and clears the cache inside a system unit of work.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.ProfileDependencyCache;

import org.apache.log4j.Logger;

public class DependencyDeletedEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(DependencyDeletedEventListener.class);
    private static final Criteria[] CRITERIA = new Criteria[] {
        new FieldEqualsCriteria("distributedEventType", "DependenciesDeleted")
    };

    @Override
    public void handleEvent(Event event) {
        try {
            Long profileId = event.getLong("profileId");
            Handle profileHandle = new Handle(BuildProfile.class, profileId);
           
            // The unit of work is closed in finally. Any failure, including a missing profileId,
            // is logged with the event properties and not rethrown.
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            try {
                ProfileDependencyCache.deleteCache(profileHandle);
            }
            finally {
                uow.close();
            }
        }
        catch (Exception e) {
            log.error("Error processing distributed event: " + event.getProperties().toString(), e);
        }
    }

    public Criteria[] getCriteria() {
        return CRITERIA;
    }

    public String getEventType() {
        return "DistributedEvent";
    }
}
