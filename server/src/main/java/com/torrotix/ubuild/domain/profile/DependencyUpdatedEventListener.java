/*
 * Refreshes the profile dependency cache when a distributed event whose distributedEventType field
 * is DependenciesUpdated arrives. The event framework selects listeners by the type from
 * getEventType and the criteria from getCriteria, then calls handleEvent. handleEvent reads the
 * profile id from the event, opens a system unit of work and restores the profile inside it. It
 * then rebuilds the cache entry from that profile, or deletes the entry when the profile can't be
 * restored. Failures are logged and not rethrown.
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

public class DependencyUpdatedEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(DependencyUpdatedEventListener.class);
    /**
     * This single criteria array is shared by every call to getCriteria; it holds one equality
     * test on the event's distributedEventType field.
     */
    private static final Criteria[] CRITERIA = { new FieldEqualsCriteria("distributedEventType", "DependenciesUpdated") };  //$NON-NLS-1$//$NON-NLS-2$
    
    @Override
    public void handleEvent(Event event) {
        if (log.isDebugEnabled()) {
            log.debug("Got event: " + event.toString());  //$NON-NLS-1$
        }
        
        try {
            Long profileId = event.getLong("profileId");
            
            // The unit of work is opened before the restore and closed in the finally block, so it
            // is released even when the restore or a cache call throws.
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            try {
                BuildProfile profile = BuildProfileFactory.getInstance().restore(profileId);
                
                // A null restore means the profile can't be loaded. Its cache entry is then
                // removed through a handle built from the class and the id alone.
                if (profile == null) {
                    Handle profileHandle = new Handle(BuildProfile.class, profileId);
                    ProfileDependencyCache.deleteCache(profileHandle);
                }
                else {
                    ProfileDependencyCache.updateCache(profile);
                }
            }
            finally {
                uow.close();
            }
        }
        catch (Exception ex) {
            log.error("Error processing distributed event: " + event.getProperties().toString(), ex);  //$NON-NLS-1$
        }
    }
    
    @Override
    public Criteria[] getCriteria() {
        return CRITERIA;
    }
    
    @Override
    public String getEventType() {
        return "DistributedEvent";
    }
    
}
