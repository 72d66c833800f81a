/*
 * Caches the latest build workflow summary for each build profile id. Summaries enter the cache in
 * two ways: a listener on workflow end events builds, stores and caches a summary for each
 * completed workflow that has a build profile, and a lookup that misses loads the latest stored
 * summary from the factory. A private sentinel subclass is cached when nothing is stored, so later
 * lookups return null without querying again. All map access synchronises on the map itself; the
 * single instance is created when the class initialises and registers its listener at that point.
 */
package com.torrotix.ubuild.services.summary;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummaryFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class BuildWorkflowSummaryService {
    
    private static final Logger log = Logger.getLogger(BuildWorkflowSummaryService.class.getName());
    
    private static final BuildWorkflowSummaryService instance = new BuildWorkflowSummaryService();
    
    public static BuildWorkflowSummaryService getInstance() {
        return instance;
    }
    
    /**
     * Sentinel meaning no summary is stored for the profile; callers never see it, because lookup
     * and removal both turn it into null.
     */
    private static class EmptyBuildWorkflowSummary extends BuildWorkflowSummary {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Nested class to listen for workflow end events.
     */
    protected static class WorkflowEndEventListener implements EventListener {

        /**
         * This is the handle event method that will be run when the event occurs.
         */
        public void handleEvent(EventObject event) {
            if (event instanceof WorkflowEndEvent) {
                WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) event;
                
                UnitOfWork uow = null;
                try {
                    // The unit of work covers the reload, store and commit, and is closed in
                    // finally on every path.
                    uow = UnitOfWork.createSystemUnitOfWork();

                    WorkflowCase wcase = workflowEndEvent.getSource();
                    
                    log.debug("Processing end event for workflow " + wcase.getName() 
                            + " (" + wcase.getId() + ")");
                                        
                    // Evicts the instance carried by the event and reloads it through its handle,
                    // so the checks below read the stored state rather than the event's copy.
                    uow.evict(wcase);
                    wcase = (WorkflowCase) Handle.valueOf(wcase).dereference();
                    Workflow workflow = wcase.getWorkflow();
                    BuildProfile profile = workflow.getBuildProfile();
                    
                    if (profile != null) {
                        // A missing start or end date counts as incomplete even when the status is
                        // complete; then nothing is stored or cached.
                        if (!wcase.isComplete() || wcase.getStartDate() == null 
                                || wcase.getEndDate() == null) {
                            // error!
                            log.error("Received a WorkflowEndEvent for a workflow that is not "
                                    + "completed. Workflow " + wcase.getId() + " has status " 
                                    + wcase.getStatus().getName() + " start date " 
                                    + wcase.getStartDate() + " and end date " 
                                    + wcase.getEndDate());
                        }
                        else {
                            log.debug("Adding summary entry for workflow " 
                                    + wcase.getId() + " with status " + wcase.getStatus().getName()
                                    + " and end date " + wcase.getEndDate());
                            
                            // create & store the summary
                            BuildWorkflowSummary summary = new BuildWorkflowSummary(wcase);
                            summary.store();
                            // Commits before caching, so a failed store or commit jumps to the
                            // catch below and the cache keeps its previous entry.
                            uow.commit();
                            
                            // cache it
                            getInstance().cacheSummary(profile.getId(), summary);
                        }
                    }
                    else {
                        log.debug("Ignoring workflow end event, not an originating workflow.");
                    }
                }
                catch (Exception e) {
                    // Errors are logged and swallowed, so a failing event does not propagate out
                    // of handleEvent.
                    log.error("Error handling WorkflowEndEvent event", e);
                }
                finally {
                    if (uow != null) {
                        uow.close();
                    }
                }
            }
        }
        
        public Class getEventClass() {
            return WorkflowEndEvent.class;
        }

        public Criteria[] getCriteria() {
            return null;
        }
    }   
    
    private WorkflowEndEventListener listener = new WorkflowEndEventListener();
    /**
     * Values are real summaries or the sentinel, never null, since cacheSummary calls a method on
     * what it stores. Guarded by its own monitor.
     */
    Map<Long, BuildWorkflowSummary> profileId2summaryMap;
    
    private BuildWorkflowSummaryService() {
        profileId2summaryMap = new HashMap<Long, BuildWorkflowSummary>();
        
        EventService.getInstance().registerEventListener(listener);
    }
    
    public BuildWorkflowSummary getLatestForWorkflow(Workflow workflow) {
        // Summaries are kept only per profile, so a workflow without one is rejected rather than
        // answered with null.
        if (workflow.getBuildProfile() == null) {
            throw new IllegalArgumentException("Workflow must be an originating workflow");
        }
        return getLatestForProfile(workflow.getBuildProfile());
    }
    
    public BuildWorkflowSummary getLatestForProfile(BuildProfile profile) {
        Check.nonNull(profile, "build process");
        
        // The whole check, load and cache sequence holds the lock, so two threads missing at once
        // query only once. cacheSummary re-enters the same monitor, which Java allows.
        synchronized (profileId2summaryMap) {
            Long profileId = profile.getId();
            BuildWorkflowSummary summary = profileId2summaryMap.get(profileId);
            
            if (summary == null) {
                if (!profileId2summaryMap.containsKey(profileId)) {
                    // Example: the first lookup for profile 7 with nothing stored caches the
                    // sentinel and returns null; the second finds the sentinel and returns null
                    // without a query. A PersistenceException also leaves the sentinel, so that
                    // profile is not queried again until its entry is replaced or removed.
                    try {
                        summary = BuildWorkflowSummaryFactory.getInstance()
                            .restoreLatestBuildWorkflowSummaryForProfile(profileId);
                    }
                    catch (PersistenceException e) {
                        log.error("Error occurred querying latest build summary for profile", e);
                    }
                    
                    if (summary != null) {
                        cacheSummary(profileId, summary);
                    }
                    else {
                        cacheSummary(profileId, new EmptyBuildWorkflowSummary());
                    }
                }
            }
            else if (summary instanceof EmptyBuildWorkflowSummary) {
                summary = null;
            }
            
            return summary;
        }
    }
    
    public BuildWorkflowSummary removeLatestForWorkflow(Workflow workflow, Long buildLifeId) {
        // Applies the same build-profile check as getLatestForWorkflow, then delegates.
        if (workflow.getBuildProfile() == null) {
            throw new IllegalArgumentException("Workflow must be an originating workflow");
        }
        return removeLatestForProfile(workflow.getBuildProfile(), buildLifeId);
    }
    
    public BuildWorkflowSummary removeLatestForProfile(BuildProfile profile, Long buildLifeId) {
        // Example: if the cached summary is for build life 42, a call with 42 evicts it so the
        // next lookup reloads from storage, while a call with 41 leaves it cached.
        Check.nonNull(profile, "build process");
        
        BuildWorkflowSummary summary;
        synchronized (profileId2summaryMap) {
            Long profileId = profile.getId();
            
            summary = profileId2summaryMap.get(profileId);
            // Evicts only when the cached summary belongs to the given build life; the cached
            // value, or null for the sentinel, is returned either way.
            if ((summary != null) 
                    && (summary.getBuildLifeId() != null) 
                    && (summary.getBuildLifeId().equals(buildLifeId))) {
                profileId2summaryMap.remove(profileId);
            }
            if (summary instanceof EmptyBuildWorkflowSummary) {
                summary = null;
            }
        }
        
        return summary;
    }
    
    void cacheSummary(Long profileId, BuildWorkflowSummary summary) {
        // Detaches the summary from the current unit of work before caching, because the cached
        // object outlives that unit. This step runs outside the lock.
        summary.separateFromCurrentUnitOfWork();
        synchronized (profileId2summaryMap) {
            profileId2summaryMap.put(profileId, summary);
        }
    }
}
