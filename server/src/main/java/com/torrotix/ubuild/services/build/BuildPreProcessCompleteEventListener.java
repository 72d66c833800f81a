/*
 * Waits for the completion event of one build request's pre-processing. It then restores that
 * request's job trace inside a system unit of work. Finally it hands the callback a result holding
 * the source-change flag, or the exception that stopped the lookup. The listener removes itself
 * from the event service before any lookup.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;

/*
 * Callback for BuildPreProcessCompleteEvent.  This will restore the build request and jobtrace and read
 * the revision found property to determine whether pre-processing found a source change.
 */
public class BuildPreProcessCompleteEventListener implements EventListener {

    private final Long buildRequestId;
    private final BuildPreProcessCallback callback;
    
    boolean completed = false;
    
    public BuildPreProcessCompleteEventListener(Long buildRequestId, BuildPreProcessCallback callback) {
        this.buildRequestId = buildRequestId;
        this.callback = callback;
    }
    
    @Override
    public Class getEventClass() {
        return BuildPreProcessCompleteEvent.class;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public void handleEvent(EventObject event) {
        BuildPreProcessCompleteEvent bc = (BuildPreProcessCompleteEvent) event;
        // Equality is called on the stored id, so that id must be non-null. Events for other build
        // requests are ignored, and the listener stays registered for them.
        if (buildRequestId.equals(bc.getBuildRequestId())) {
            complete();
        }
    }

    /*
     * Retrieve the jobtrace for the pre-processing workflow of the build request and report the result
     * to the callback
     */
    private void complete() {
        EventService.getInstance().removeEventListener(this);
        
        final BuildPreProcessingResult result = new BuildPreProcessingResult();
        
        boolean sourceChangeFound = false;
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.createSystemUnitOfWork();
            
            BuildRequest br = BuildRequestFactory.getInstance().restore(buildRequestId);
            JobTrace jt = VanillaJobTraceFactory.getInstance().restoreForRequester(br);
            if (jt != null) {
                // Boolean.valueOf gives true only for the text "true", ignoring case. A missing
                // property gives null and so reads as false.
                sourceChangeFound = Boolean.valueOf(jt.getProperty("revision.found"));
            }
        }
        catch (Exception e) {
            // A failure leaves sourceChangeFound false and records the exception rather than
            // rethrowing it.
            result.setException(e);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
            
            // Set here in finally, so the callback runs even when restoring fails. In that case it
            // receives false together with the stored exception.
            result.setSourceChangeFound(sourceChangeFound);
            callback.callback(result);
        }
    }
}
